/*
 * Shows a Baidu map centred on the device's position, with a heading-aware location marker,
 * map-type and traffic/heat-map toggles, a camera preview launcher and a screenshot share feature.
 * The start point comes from the intent extras or from coordinates saved in preferences. After
 * that, the location client callbacks and the orientation sensor both write the shared latitude,
 * longitude, accuracy and direction fields and push them to the map. Lifecycle methods forward to
 * the MapView, register the sensor only while resumed, and save the last coordinates on stop.
 * Sharing runs from a button press through a map snapshot and a worker thread, then back to the
 * main thread through the Handler.
 */
package com.teltenex.compass.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.teltenex.compass.R;
import com.teltenex.compass.altitude.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Acts as its own listener for sensor events, clicks, checkbox toggles and radio-group changes, so
 * each callback tells its sources apart by view id.
 */
@SuppressWarnings("FieldCanBeLocal")
public class MapActivity extends Activity implements SensorEventListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private MapView mapView;
    private BaiduMap baiduMap;
    /**
     * Created in onCreate and stopped in onDestroy; it stays null if construction throws, which is
     * why onDestroy checks it.
     */
    public LocationClient locationClient;
    public BDAbstractLocationListener locationListener = new LocationReceiver();
    /**
     * Lets only the first location callback recentre the camera and show the address toast; later
     * callbacks just move the marker.
     */
    private boolean firstLocation = true;
    private SensorManager sensorManager;
    protected Sensor sensor;
    /**
     * Last azimuth that was pushed to the map, used to skip sensor updates smaller than one
     * degree.
     */
    private Double lastDirection = 0.0;
    private int direction;
    /**
     * Latitude and longitude are shared by the intent, the location callbacks, the sensor updates,
     * onStop, sharing and the camera preview; (0,0) means "unset".
     */
    private double latitude;
    private double longitude;
    private MyLocationData locationData;
    protected String address;//详细地址
    /**
     * Radius of the last successful fix, reused by sensor-driven marker updates so the accuracy
     * circle keeps its size.
     */
    private float accuracy;
    private Dialog dialog;
    /**
     * Written by the screenshot worker thread and read by the handler's message 1 on the main
     * thread.
     */
    private File screenshotFile;
    private SharedPreferences preferences;
    private PopupWindow popupWindow;
    /**
     * Built during construction on the main thread, so messages from the screenshot thread run
     * here, where starting activities and dismissing the dialog is allowed. Message 1 opens the
     * share chooser and message 2 only closes the progress dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(msg -> {
        switch (msg.what) {
            case 1:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(MapActivity.this,
                                getPackageName() + ".provider", screenshotFile) : Uri.fromFile(screenshotFile));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.flashlight));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_location));
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                dialog.dismiss();
                break;
            case 2:
                dialog.dismiss();
                break;
        }
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras of (0,0), or no intent at all, fall back to the coordinates onStop saved as
        // strings, or to the built-in default pair on first run.
        Intent intent = this.getIntent();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The same "THE_NAME" file is read here and written in onStop.
        preferences = getSharedPreferences("THE_NAME", MODE_PRIVATE);

        MapStatus.Builder builder = new MapStatus.Builder();
        if (intent != null) {

            this.latitude = intent.getDoubleExtra("latitude", 0);
            this.longitude = intent.getDoubleExtra("longitude", 0);
            if (latitude == 0 && longitude == 0) {
                latitude = Double.valueOf(preferences.getString("latitude", "39.915071"));
                longitude = Double.valueOf(preferences.getString("longitude", "116.403907"));
            }
        } else {
            latitude = Double.valueOf(preferences.getString("latitude", "39.915071"));
            longitude = Double.valueOf(preferences.getString("longitude", "116.403907"));
        }
        //描准备点
        builder.target(new LatLng(latitude, longitude)).zoom(18f);

        setContentView(R.layout.activity_map);
        // Views exist only after setContentView, so findViewById comes after it.
        mapView = (MapView) findViewById(R.id.bmapView);

        //设置不显示缩放空间
        mapView.removeViewAt(1);

        // The camera is set before any fix arrives, so the map opens on the stored or passed-in
        // point at zoom 18.
        baiduMap = mapView.getMap();
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        //设置地图类型
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        //开启定位图层
        baiduMap.setMyLocationEnabled(true);
        // Failures while building or starting the location client are only logged; the map still
        // works without live location.
        try {
            locationClient = new LocationClient(getApplicationContext());
            configureLocationClient();
            locationClient.registerLocationListener(locationListener);
            locationClient.start();
            // Besides the periodic updates set in configureLocationClient, one immediate request
            // is made so the first fix need not wait a full interval.
            locationClient.requestLocation();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // 获取方向传感器
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ORIENTATION gives the azimuth in values[0]; with no such sensor the marker is
        // configured without direction.
        if (sensorManager != null) sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        if (sensor != null) {
            baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
            BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.navi_map_gps_locked);
            // The second call replaces the first configuration, adding a custom marker icon and
            // fill and stroke colours for the accuracy circle.
            baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true,
                    mCurrentMarker, 0x22FF0000, 0x22FF0000));
        } else {
            baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, false, null));
        }

        findViewById(R.id.share_btn).setOnClickListener(this);
        findViewById(R.id.fb).setOnClickListener(this);
        findViewById(R.id.type_ll).setOnClickListener(this);
        findViewById(R.id.preview_btn).setOnClickListener(this);

        CheckBox traffic_cb = (CheckBox) this.findViewById(R.id.cb);
        traffic_cb.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location listener is unregistered before the client stops; setting mapView to null
        // afterwards makes any late callback return early in onReceiveLocation.
        mapView.onDestroy();
        if (locationClient != null && locationListener != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }
        baiduMap.setMyLocationEnabled(false);
        mapView = null;
    }

    @Override
    protected void onPause() {
        // Pairs with onResume: the sensor listener is active only while the activity is in the
        // foreground.
        super.onPause();
        mapView.onPause();
        if (sensor != null) sensorManager.unregisterListener(this);
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // SENSOR_DELAY_UI gives a moderate update rate that suits redrawing a marker.
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        StatService.onResume(this);
    }

    @Override
    public void onSensorChanged(SensorEvent se) {
        // Azimuth in degrees, from the orientation sensor.
        double x = se.values[SensorManager.DATA_X];
        // Updates only when the heading moves more than one degree. For example, with
        // lastDirection 10.0, a reading of 10.8 is skipped, while 11.5 sets direction to 11 and
        // pushes a new marker with the stored position and accuracy.
        if (Math.abs(x - lastDirection) > 1.0) {
            direction = (int) x;
            locationData = new MyLocationData.Builder()
                    .accuracy(accuracy)
                    .direction(direction)
                    .latitude(latitude)
                    .longitude(longitude).build();
            baiduMap.setMyLocationData(locationData);
            lastDirection = x;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass finishes the activity, so the slide animation applies to the
        // exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts a timed statistics event; onStop ends it with the same labels, so the time
        // recorded is the time the map was visible.
        StatService.onEventStart(MapActivity.this, "地图使用计时", "地图使用计时");
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatService.onEventEnd(MapActivity.this, "地图使用计时", "地图使用计时");
        // Saves only a position that is not (0,0), so the fallback in onCreate never restores the
        // unset pair.
        if (latitude != 0 || longitude != 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("latitude", String.valueOf(latitude));
            editor.putString("longitude", String.valueOf(longitude));
            editor.apply();
        }
    }

    @Override
    public void onClick(View v) {
        Intent openCameraIntent;
        switch (v.getId()) {
            case R.id.share_btn:
                StatService.onEvent(MapActivity.this, "地图分享按钮", "地图分享按钮");
                // Sharing needs network access and a known address; either check failing shows a
                // toast and leaves no dialog open.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(this, getString(R.string.positioning), Toast.LENGTH_LONG).show();
                    return;
                }
                // Neither touching outside nor pressing back can cancel the progress dialog; only
                // the handler dismisses it.
                dialog = new Dialog(this, R.style.FullActivity);
                dialog.setContentView(R.layout.dialog_progress);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                Window mWindow = dialog.getWindow();
                if (mWindow != null) mWindow.setBackgroundDrawableResource(android.R.color.transparent);
                TextView progress_tv = (TextView) dialog.findViewById(R.id.progress_tv);
                progress_tv.setText(getString(R.string.generating_screenshot));
                dialog.show();
                takeScreenshot();
                break;
            case R.id.fb:
                // Animates back to the last stored position without changing the zoom.
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
                break;
            case R.id.type_ll:
                showPopupWindow();
                break;
            case R.id.preview_btn:
                // Passes the current coordinates on, with the same extra keys that onCreate reads.
                openCameraIntent = new Intent(this, CameraMapActivity.class);
                openCameraIntent.putExtra("latitude", latitude);
                openCameraIntent.putExtra("longitude", longitude);
                startActivity(openCameraIntent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
        }
    }

    /**
     * 显示PopupWindow
     */
    private void showPopupWindow() {
        // Built on first use and reused later, so the listeners and the checked state inside it
        // are kept across openings.
        if (popupWindow == null) {
            View popupView = this.getLayoutInflater().inflate(R.layout.popup_window, null);
            RadioButton defaultMap_rb = popupView.findViewById(R.id.default_map);
            RadioButton satelliteMap_rb = popupView.findViewById(R.id.satellite_map);
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // Thumbnails are 20% of the screen width with a 255:166 aspect ratio. For a 1080 px
            // wide screen, w = 216 and h = round(216 × 166 / 255) = 141.
            final int w = Math.round(dm.widthPixels * 0.2f);
            final int h = Math.round(w * 166f / 255f);
            Drawable defaultMap_dr = this.getResources().getDrawable(R.drawable.default_img);
            defaultMap_dr.setBounds(0, 0, w, h);
            Drawable satelliteMap_dr = this.getResources().getDrawable(R.drawable.satellite_img);
            satelliteMap_dr.setBounds(0, 0, w, h);
            defaultMap_rb.setCompoundDrawables(null, defaultMap_dr, null, null);
            satelliteMap_rb.setCompoundDrawables(null, satelliteMap_dr, null, null);
            // The popup is 70% of the screen wide and full height, and showAtLocation anchors it
            // to the right edge.
            popupWindow = new PopupWindow(popupView, Math.round(dm.widthPixels * 0.7f),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setClippingEnabled(false);
            popupWindow.setFocusable(true);
            // A background drawable is set along with outside-touchable so that touching outside
            // the popup closes it.
            popupWindow.setOutsideTouchable(true);
            ColorDrawable dw = new ColorDrawable(0);
            popupWindow.setBackgroundDrawable(dw);
            popupWindow.setAnimationStyle(R.style.popup_animation);
            RadioGroup type_rg = popupView.findViewById(R.id.type_rg);
            type_rg.setOnCheckedChangeListener(this);
            CheckBox heatmap_cb = popupView.findViewById(R.id.heatmap_cb);
            heatmap_cb.setOnCheckedChangeListener(this);
        }
        // Any view in the window can serve as the anchor; mapView supplies the window token.
        popupWindow.showAtLocation(mapView, Gravity.RIGHT, 0, 0);
    }

    /**
     * 配置LocationClient
     */
    private void configureLocationClient() {
        // Runs before registerLocationListener and start in onCreate, so the client starts with
        // these options.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        // Sets a 1000 ms interval, which makes onReceiveLocation fire about once a second while
        // the client runs.
        option.setScanSpan(1000);//设置发起定位请求的间隔时间
        option.setIsNeedAddress(true);//返回位置的详细信息
        option.setOpenGps(true);//答应打开GPS进行定位
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);//位置描述所在位置信息
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);//进程被KILL时终止定位服务
        option.setOpenGps(true);//答应打开GPS
        option.SetIgnoreCacheException(false);//收集cache中奔跑出来的异常信息
        option.setEnableSimulateGps(false);//关闭模拟GPS
        locationClient.setLocOption(option);
    }

    /**
     * 获取位置信息
     */
    public class LocationReceiver extends BDAbstractLocationListener {
        /**
         * Receives each fix from the location client. Successful types overwrite the shared
         * coordinates and accuracy, while error types keep the previous ones. The first call
         * recentres the camera and shows a toast; later calls move the marker.
         */
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A null mapView means onDestroy has already run.
            if (bdLocation == null || mapView == null) return;

            // An error result carries no position, so only a fix of a successful type replaces it.
            boolean located = bdLocation.getLocType() == BDLocation.TypeGpsLocation //GPS定位
                    || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation //网络定位结果
                    || bdLocation.getLocType() == BDLocation.TypeOffLineLocation;//离线定位结果
            if (located) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                accuracy = bdLocation.getRadius();
            }

            // On the first call, an error result still recentres, but on the stored or default
            // coordinates.
            if (firstLocation) {
                firstLocation = false;
                LatLng cenpt = new LatLng(latitude, longitude);
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(cenpt).zoom(18f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                // Sets address for the three success types; for the three error types it clears
                // address, so sharing stays blocked until a later successful fix sets it.
                if (bdLocation.getLocType() == BDLocation.TypeGpsLocation) {//GPS定位
                    address = bdLocation.getAddrStr();
                    Toast.makeText(MapActivity.this, address, Toast.LENGTH_SHORT).show();
                } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {//网络定位结果
                    address = bdLocation.getAddrStr();
                    Toast.makeText(MapActivity.this, address, Toast.LENGTH_SHORT).show();
                } else if (bdLocation.getLocType() == BDLocation.TypeOffLineLocation) {//离线定位结果
                    address = bdLocation.getAddrStr();
                    Toast.makeText(MapActivity.this, address, Toast.LENGTH_SHORT).show();
                } else if (bdLocation.getLocType() == BDLocation.TypeServerError) {
                    address = null;
                    Toast.makeText(MapActivity.this, getString(R.string.Server_Error), Toast.LENGTH_SHORT).show();
                } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkException) {
                    address = null;
                    Toast.makeText(MapActivity.this, getString(R.string.Network_Exception), Toast.LENGTH_SHORT).show();
                } else if (bdLocation.getLocType() == BDLocation.TypeCriteriaException) {
                    address = null;
                    Toast.makeText(MapActivity.this, getString(R.string.Criteria_Exception), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Uses this fix's radius even when it is an error, but pairs it with the last good
                // coordinates and the sensor's direction.
                locationData = new MyLocationData.Builder()
                        .accuracy(bdLocation.getRadius())
                        .direction(direction)
                        .latitude(latitude)
                        .longitude(longitude).build();
                baiduMap.setMyLocationData(locationData);

                if (located) {
                    address = bdLocation.getAddrStr();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both the traffic checkbox in the main layout and the heat-map checkbox in the popup
        // report here, told apart by view id.
        switch (buttonView.getId()) {
            case R.id.cb:
                if (isChecked) {
                    Toast.makeText(this, getString(R.string.real_time_traffic_enabled), Toast.LENGTH_SHORT).show();
                    //开启交通图
                    baiduMap.setTrafficEnabled(true);
                } else {
                    Toast.makeText(this, getString(R.string.real_time_traffic_disabled), Toast.LENGTH_SHORT).show();
                    //关闭交通图
                    baiduMap.setTrafficEnabled(false);
                }
                break;
            case R.id.heatmap_cb:
                if (isChecked) {
                    //开启百度热力图
                    baiduMap.setBaiduHeatMapEnabled(true);
                } else {
                    //关闭百度热力图
                    baiduMap.setBaiduHeatMapEnabled(false);
                }
                break;
        }
    }

    /**
     * Asks the map for a snapshot. Its callback composes and saves the image on a new thread, then
     * posts back to the handler. The progress dialog must already exist, because both handler
     * messages dismiss it.
     */
    public void takeScreenshot() {
        if (baiduMap != null) baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(final Bitmap snapshot) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Builds a stamp view with the address and coordinates. It is never
                            // attached to a window, so it has to be measured and laid out by hand
                            // before it can draw.
                            View v = getLayoutInflater().inflate(R.layout.dialog_screenshot, null, false);
                            TextView address_tv = v.findViewById(R.id.address_tv);
                            address_tv.setText(getString(R.string.address) + ":" + address);
                            TextView latitude_tv = v.findViewById(R.id.latitude_tv);
                            latitude_tv.setText(getString(R.string.latitude) + ":" + latitude);
                            TextView longitude_tv = v.findViewById(R.id.longitude_tv);
                            longitude_tv.setText(getString(R.string.longitude) + ":" + longitude);

                            v.destroyDrawingCache();
                            // The stamp is exactly the screen width and 86 dp tall; at density 3.0
                            // that is 258 px.
                            v.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(Math.round(86 * getResources().getDisplayMetrics().density), View.MeasureSpec.EXACTLY));

                            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                            v.setDrawingCacheEnabled(true);
                            Bitmap v_bitmap = v.getDrawingCache();

                            // Merges before the recycle calls below, since a recycled bitmap can
                            // no longer be drawn.
                            Bitmap havestamp = mergeBitmaps(snapshot, v_bitmap);
                            v.setDrawingCacheEnabled(false);
                            v_bitmap.recycle();
                            snapshot.recycle();
                            String path = null;
                            // Uses the app's external files directory when storage is mounted,
                            // otherwise internal storage. Each share overwrites the same
                            // picture/screenshot.png.
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                path = getExternalFilesDir(null) + File.separator + "picture";
                            } else {
                                path = getFilesDir() + File.separator + "picture";
                            }
                            //如果文件不存在则创建文件夹
                            File dir = new File(path);
                            if (!dir.exists() || !dir.isDirectory()) {
                                dir.mkdirs();
                            }
                            String shot = path + File.separator + "screenshot.png";
                            screenshotFile = new File(shot);
                            FileOutputStream out = new FileOutputStream(screenshotFile);
                            // PNG is lossless, so the quality argument has no effect on the
                            // output.
                            havestamp.compress(Bitmap.CompressFormat.PNG, 60, out);
                            out.flush();
                            out.close();
                            // Message 1 is sent only after the file is closed, so the share intent
                            // points at a complete file. Message 2 follows on every path, so the
                            // dialog also closes when an exception skips message 1.
                            handler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(2);
                    }
                }).start();

            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Receives the popup's radio group; each button id maps to one map type.
        switch (checkedId) {
            case R.id.default_map:
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                break;
            case R.id.satellite_map:
                baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    /**
     * Stacks bitmap2 under bitmap1 into a new bitmap with bitmap1's width and config and the sum
     * of both heights. For example, a 1080×1920 snapshot and a 1080×258 stamp give 1080×2178; any
     * part of bitmap2 wider than bitmap1 is cut off on the right.
     */
    private Bitmap mergeBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
        Bitmap haveWatermarkBitmap = Bitmap.createBitmap(bitmap1.getWidth(),
                bitmap1.getHeight() + bitmap2.getHeight(), bitmap1.getConfig());
        Canvas canvas = new Canvas(haveWatermarkBitmap);
        canvas.drawBitmap(bitmap1, 0, 0, null);
        canvas.drawBitmap(bitmap2, 0, bitmap1.getHeight(), null);
        return haveWatermarkBitmap;
    }
}
