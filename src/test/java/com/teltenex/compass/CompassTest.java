package com.teltenex.compass;

import static com.teltenex.compass.AppRun.pauseAndResume;
import static com.teltenex.compass.AppRun.startMain;
import static com.teltenex.compass.AppRun.tick;
import static com.teltenex.compass.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltenex.compass.view.MainView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class CompassTest extends AppTest {

    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /** One reading; the page writes its heading text at most every 100 ms of wall time. */
    private void send(Sensor sensor, float... values) throws InterruptedException {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        tick(150);
        Thread.sleep(110);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private MainActivity startWith(Sensor listened) throws InterruptedException {
        MainActivity main = startMain();
        listening(main, listened);
        return main;
    }

    /** Waits until the compass page listens to the sensor, which it registers on a worker thread. */
    private void listening(MainActivity main, Sensor sensor) throws InterruptedException {
        waitFor(() -> shadowOf(sensors).hasListener(main.compassFragment, sensor));
    }

    @Test
    public void headingSetsTextAndTurnsDialTheShortWay() throws InterruptedException {
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        MainActivity main = startWith(orientation);
        send(orientation, 90.4f, 0, 0);
        assertEquals("东90°", text(main, R.id.direction_text));
        View dial = main.findViewById(R.id.compass_view);
        float first = dial.getRotation();
        assertTrue("turns back through north: " + first, first > 270 && first < 360);
        tick(2000);
        assertEquals(269.6f, dial.getRotation(), 0.5f);
    }

    @Test
    public void eightSectorsMeetAtTheirBounds() throws InterruptedException {
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        MainActivity main = startWith(orientation);
        float[] headings = {22.5f, 24f, 67.5f, 112.5f, 157.5f, 202.5f, 247.5f, 292.5f, 337.5f, 339f, 10f};
        String[] texts = {"北22°", "东北24°", "东北68°", "东112°", "东南158°", "南202°", "西南248°",
                "西292°", "西北338°", "北339°", "北10°"};
        for (int i = 0; i < headings.length; i++) {
            send(orientation, headings[i], 0, 0);
            assertEquals(texts[i], text(main, R.id.direction_text));
        }
    }

    @Test
    public void accelerometerAndMagnetometerGiveTheHeadingWithoutOrientationSensor() throws InterruptedException {
        Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = add(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity main = startWith(magnetometer);
        send(accelerometer, 0, 0, 9.8f);
        // Flat, with magnetic north to the device's right: its top points west.
        send(magnetometer, 30, 0, -40);
        assertEquals("西270°", text(main, R.id.direction_text));
        send(accelerometer, 0, 5, 8.4f);
        pauseAndResume(main);
        listening(main, accelerometer);
        // Back and lying flat, facing north-east.
        send(accelerometer, 0, 0, 9.8f);
        send(magnetometer, -21, 21, -40);
        assertEquals("东北45°", text(main, R.id.direction_text));
    }

    @Test
    public void settingsToggleSwapsModeAndTurnsTheOtherDialWithTheHeading() throws InterruptedException {
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        MainActivity main = startWith(orientation);
        main.findViewById(R.id.setting_compass_toggle).performClick();
        tick(0);
        assertTrue(AppRun.prefs().isCompassRun());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mode_b).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mode_a).getVisibility());
        send(orientation, 90, 0, 0);
        tick(2000);
        assertEquals(90f, main.findViewById(R.id.alt_compass_view).getRotation(), 0.5f);
        main.findViewById(R.id.setting_compass_toggle).performClick();
        tick(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mode_a).getVisibility());
    }

    @Test
    public void lockKeepsHeadingAndKeepScreenOnSetsTheFlag() throws InterruptedException {
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        MainActivity main = startWith(orientation);
        send(orientation, 90, 0, 0);
        main.findViewById(R.id.lock_btn).performClick();
        assertEquals("已锁定", text(main, R.id.lock_text));
        send(orientation, 180, 0, 0);
        assertEquals("东90°", text(main, R.id.direction_text));
        main.findViewById(R.id.lock_btn).performClick();
        assertEquals("锁定", text(main, R.id.lock_text));

        main.findViewById(R.id.keep_screen_on_btn).performClick();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(R.mipmap.choiced, shadowOf(main.findViewById(R.id.keep_screen_on_btn).getBackground()).getCreatedFromResId());
        main.findViewById(R.id.keep_screen_on_btn).performClick();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void strongFieldShowsCalibrationUntilTheVGesture() throws InterruptedException {
        Sensor magnetometer = add(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity main = startWith(magnetometer);
        send(magnetometer, 160, 20, 0);
        assertEquals("161.0μT", text(main, R.id.magnetic_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.overlay_layout).getVisibility());
        send(magnetometer, -10, 10, 20);
        assertEquals(View.GONE, main.findViewById(R.id.overlay_layout).getVisibility());
        assertEquals(500, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds());
    }

    @Test
    public void barometerWithoutMagnetometerShowsPressure() throws Throwable {
        Sensor barometer = add(Sensor.TYPE_PRESSURE);
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pressure_layout).getVisibility());
        assertEquals("您的手机没有磁场传感器，指南针可能无法使用", ShadowToast.getTextOfLatestToast());
        send(barometer, 1008.46f);
        assertEquals("1008.5hPa", text(main, R.id.pressure_text));
        pauseAndResume(main);
        listening(main, barometer);
        // The same where the decimal mark is a comma.
        AppRun.commaDecimals(() -> send(barometer, 1001.04f));
        assertEquals("1001.0hPa", text(main, R.id.pressure_text));
    }

    private static Location fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void fixShowsPositionAltitudeAndAddress() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        AppRun.geocodes(main.compassFragment.locationClient);
        LocationManager locations = app.getSystemService(LocationManager.class);

        shadowOf(locations).simulateLocation(fix(39.9042, -116.4074, 0));
        tick(100);
        assertEquals("北纬", text(main, R.id.latitude_label));
        assertEquals("39°54'15\"", text(main, R.id.latitude_text));
        assertEquals("西经", text(main, R.id.longitude_label));
        assertEquals("116°24'26\"", text(main, R.id.longitude_text));
        assertEquals("44m", text(main, R.id.altitude_text));
        assertEquals("北京市东城区东长安街", text(main, R.id.address_text));

        shadowOf(locations).simulateNmeaMessage("$GNGGA,092750.000,3954.2520,N,11624.4440,E,1,8,1.03,61.7,M,55.2,M,,*76", 0);
        tick(100);
        assertEquals("61.70m", text(main, R.id.altitude_text));

        tick(2000);
        shadowOf(locations).simulateLocation(fix(-33.8688, 151.2093, 58.6));
        tick(100);
        assertEquals("58m", text(main, R.id.altitude_text));
        assertEquals("南纬", text(main, R.id.latitude_label));
        assertEquals("33°52'7\"", text(main, R.id.latitude_text));
    }

    @Test
    public void gpsOffWarnsAndMissingPermissionPrompts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.gps_warning).getVisibility());
        assertEquals("点击此处或在手机设置中，开启定位权限", text(main, R.id.address_text));
        assertEquals("- -", text(main, R.id.latitude_text));
        main.findViewById(R.id.address_text).performClick();
        assertEquals(12, shadowOf(main).getLastRequestedPermission().requestCode);
        main.findViewById(R.id.gps_warning).performClick();
        assertEquals("请打开GPS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pitchAndRollMoveNeedleKnobAndBubbleInsideItsRing() throws InterruptedException {
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        MainActivity main = startWith(orientation);
        MainView level = main.findViewById(R.id.level_view);
        // A slow tilt from flat, under a degree a reading, moves the level once it adds up to one.
        send(orientation, 0, 0.6f, 0);
        send(orientation, 0, 1.2f, 0);
        assertEquals("Y : -1°", text(main, R.id.y_text));
        // The platform hands the legacy listener the roll negated.
        send(orientation, 0, 10, 20);
        assertEquals("X : 20°", text(main, R.id.x_text));
        assertEquals("Y : -10°", text(main, R.id.y_text));
        assertEquals(97, level.needleX);
        assertEquals(11, level.knobRightY);
        assertEquals(61, level.innerX);
        assertEquals(55, level.innerY);

        // Outside the ring the bubble stays where it was; the needle and knob still follow.
        send(orientation, 0, 80, 80);
        assertEquals(151, level.needleX);
        assertEquals(61, level.innerX);
        assertEquals(55, level.innerY);

        // Past the tilt limit the needle and knob are pinned to their ends.
        send(orientation, 0, 100, 100);
        assertEquals(160, level.needleX);
        assertEquals(20, level.knobRightY);
    }

    @Test
    public void calibrationGuideOpensAndClosesByButtonOrVGesture() throws InterruptedException {
        Sensor magnetometer = add(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity main = startWith(magnetometer);
        View guide = main.findViewById(R.id.fr_calibration);
        main.findViewById(R.id.btn_calibrate).performClick();
        assertEquals(View.VISIBLE, guide.getVisibility());
        main.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        main.findViewById(R.id.btn_calibrate).performClick();
        send(magnetometer, -10, 10, 20);
        assertEquals(View.GONE, guide.getVisibility());
    }
}
