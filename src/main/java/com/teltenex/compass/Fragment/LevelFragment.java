/*
 * Drives a bubble-level screen from the orientation sensor. The listener is registered only
 * between onResume and onPause. Each reading that moves pitch or roll by at least a degree is
 * rounded into two angle labels and mapped linearly onto pixel positions in MainView's public
 * fields: a horizontal needle, a vertical knob, and a bubble kept inside a circular frame. A
 * background thread then posts a message to a Handler, which invalidates MainView on the Handler's
 * thread so it redraws from those fields. Analytics timing events are ended on pause and are
 * started or ended as the page's visibility hint changes.
 */
package com.teltenex.compass.Fragment;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.teltenex.compass.R;
import com.teltenex.compass.view.MainView;

public class LevelFragment extends Fragment {

    MainView mainView;

    SensorManager sensorManager;

    private TextView xText;
    private TextView yText;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_first_page, container, false);
        mainView = rootView.findViewById(R.id.level_view);
        xText = rootView.findViewById(R.id.x_text);
        yText = rootView.findViewById(R.id.y_text);
        // onResume and onPause use sensorManager, which relies on onCreateView having run first.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        xText.setText("X : 0°");
        yText.setText("Y : 0°");
        return rootView;
    }

    @Override
    public void onPause() {
        StatService.onEventEnd(getContext(),"设置","设置");
        StatService.onEventEnd(getContext(),"指南针","指南针");
        StatService.onEventEnd(getContext(),"水平仪","水平仪");
        // Unregistering stops readings, and with them redraw threads, while the fragment is
        // paused.
        sensorManager.unregisterListener(sensorListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        // In this legacy API, values[1] is pitch and values[2] is roll, both in degrees.
        sensorManager.registerListener(sensorListener, SensorManager.SENSOR_ORIENTATION);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts the level's timing event when the page becomes visible and ends it when the page is
     * hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            StatService.onEventStart(getContext(),"水平仪","水平仪");
        } else {
            StatService.onEventEnd(getContext(),"水平仪","水平仪");
        }
    }

    private final SensorListener sensorListener = new SensorListener() {

        // These hold the last accepted pitch and roll in degrees, not screen positions.
        double lastX = 0.0;
        double lastY = 0.0;

        // Converts the bubble's proposed top-left corner to its centre and measures the distance
        // to the frame's centre. The bubble fits when that distance is at most the frame radius
        // minus the bubble radius; for example, a 200 px frame and a 40 px bubble allow 80 px.
        public boolean isInsideCircle(int innerX,int innerY) {
            int innerCenterX = (int) (innerX + mainView.innerBitmap.getWidth() / 2.0);
            int innerCenterY = (int) (innerY + mainView.innerBitmap.getHeight() / 2.0);

            int frameCenterX = (int) (mainView.baseX + mainView.frameBitmap.getWidth() / 2.0);
            int frameCenterY = (int) (mainView.frameY + mainView.frameBitmap.getHeight() / 2.0);

            double distance = Math.sqrt((innerCenterX - frameCenterX) * (innerCenterX - frameCenterX) + (innerCenterY - frameCenterY) * (innerCenterY - frameCenterY));

            if(distance > (mainView.frameBitmap.getWidth() / 2.0 - mainView.innerBitmap.getWidth() / 2.0)) {
                return false;
            }

            return true;
        }

        @Override
        public void onSensorChanged(int sensor, float[] values) {
            if (sensor == SensorManager.SENSOR_ORIENTATION) {
                // 两个方向的变化都小于1度时不刷新
                if (Math.abs(values[1] - lastX) < 1.0 && Math.abs(values[2] - lastY) < 1.0) {
                    return;
                }
                // The baseline moves only when a reading is accepted, so slow drift still triggers
                // an update. For example, pitch readings of 0.4, 0.8 and then 1.1 update only at
                // 1.1.
                lastX = values[1];
                lastY = values[2];

                // Math.rint rounds to the nearest whole degree, with halves going to the even
                // value, and the sign is then flipped.
                int x = -(int) (Math.rint(values[1]));
                int y = -(int) (Math.rint(values[2]));

                // The X label shows the negated roll and the Y label shows the negated pitch.
                xText.setText("X : " + y + "°");
                yText.setText("Y : " + x + "°");

                // Without the dial bitmap there are no sizes to map onto, so the labels update but
                // the positions do not.
                if (mainView.dialBitmap == null) {
                    return;
                }

                int innerX;
                int innerY;

                // Roll maps linearly across the free width. For example, a 300 px dial and a 20 px
                // needle give a half-range of 140; roll 45 gives 140 − 140·45/90 = 70, so needleX
                // is dialX + 70. Roll 0 centres the needle and roll 90 reaches the left edge.
                if (Math.abs(values[2]) <= tiltLimit) {
                    mainView.needleX = mainView.dialX + (int) ((mainView.dialBitmap.getWidth() - mainView.needleBitmap.getWidth()) / 2.0 - (mainView.dialBitmap.getWidth() - mainView.needleBitmap.getWidth()) / 2.0 * values[2] / tiltLimit);

                    innerX = mainView.baseX + (int) ((mainView.frameBitmap.getWidth() - mainView.innerBitmap.getWidth()) / 2.0 - (mainView.frameBitmap.getWidth() - mainView.innerBitmap.getWidth()) / 2.0 * values[2] / tiltLimit);

                } else {
                    // Beyond the limit, positive roll pins the needle to the left edge and
                    // negative roll pins it to the right edge.
                    if (values[2] > tiltLimit) {

                        mainView.needleX = mainView.dialX;
                        innerX = mainView.baseX;

                    } else {

                        mainView.needleX = mainView.dialX + mainView.dialBitmap.getWidth() - mainView.needleBitmap.getWidth();
                        innerX = mainView.baseX + mainView.frameBitmap.getWidth() - mainView.innerBitmap.getWidth();

                    }
                }

                // Pitch uses a plus sign, so positive pitch moves the knob and bubble down; pitch
                // 90 reaches the bottom edge.
                if (Math.abs(values[1]) <= tiltLimit) {

                    mainView.knobRightY = mainView.knobLeftY + (int) ((mainView.knobLeftBitmap.getHeight() - mainView.knobRightBitmap.getHeight()) / 2.0 + (mainView.knobLeftBitmap.getHeight() - mainView.knobRightBitmap.getHeight()) / 2.0 * values[1] / tiltLimit);

                    innerY = mainView.frameY + (int) ((mainView.frameBitmap.getHeight() - mainView.innerBitmap.getHeight()) / 2.0 + (mainView.frameBitmap.getHeight() - mainView.innerBitmap.getHeight()) / 2.0 * values[1] / tiltLimit);

                } else {
                    if (values[1] > tiltLimit) {

                        // Clamped at the bottom, the knob's bottom edge lines up with the left
                        // knob's bottom edge.
                        mainView.knobRightY = mainView.knobLeftY + mainView.knobLeftBitmap.getHeight() - mainView.knobRightBitmap.getHeight();
                        innerY = mainView.frameY + mainView.frameBitmap.getHeight() - mainView.innerBitmap.getHeight();

                    } else {

                        mainView.knobRightY = mainView.knobLeftY;
                        innerY = mainView.frameY;

                    }
                }

                // 气泡只在圆形框内移动
                if(isInsideCircle(innerX,innerY)) {
                    // A position outside the circle is dropped and the bubble keeps its last
                    // inside position, while the needle and knob still move.
                    mainView.innerX = innerX;
                    mainView.innerY = innerY;
                }

                // Each accepted reading starts a thread that waits about 100 ms and then posts
                // message 0, so invalidate runs on the Handler's thread. If the sleep is
                // interrupted, the message is still sent.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                        }
                        Message message = new Message();
                        message.what = 0;
                        handler.sendMessage(message);
                    }
                }.start();
            }
        }

        @Override
        public void onAccuracyChanged(int sensor, int accuracy) {

        }
    };

    /**
     * Tilt in degrees that gives full deflection. Callbacks read it only after registration in
     * onResume, by which time field initialisation is complete.
     */
    int tiltLimit = 90;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // The null check skips a redraw that arrives before onCreateView has found the
                // view.
                if (mainView != null) {
                    mainView.invalidate();
                }
            }
        }
    };


}
