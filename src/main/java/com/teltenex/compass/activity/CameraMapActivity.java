package com.teltenex.compass.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.teltenex.compass.Fragment.CompassFragment;
import com.teltenex.compass.R;

/**
 * 实景：相机预览，叠加传入的经纬度。
 */
public class CameraMapActivity extends Activity implements SurfaceHolder.Callback {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_map);
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        ((TextView) findViewById(R.id.tv_latitude)).setText(getString(latitude < 0 ? R.string.south : R.string.north)
                + " " + CompassFragment.formatDegrees(Math.abs(latitude)));
        ((TextView) findViewById(R.id.tv_longitude)).setText(getString(longitude < 0 ? R.string.west : R.string.east)
                + " " + CompassFragment.formatDegrees(Math.abs(longitude)));
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            showCameraErrorDialog(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 相机权限被拒绝或相机无法打开时的提示
     */
    public static void showCameraErrorDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage("无法使用相机，请在手机设置中允许本应用使用相机")
                .setPositiveButton("知道了", null)
                .show();
    }
}
