/*
 * Shows a Baidu map centred on the device's position, with a heading marker driven by the
 * orientation sensor. It also offers buttons to share a watermarked screenshot, open a camera page
 * with the current coordinates, switch between normal and satellite maps, and toggle traffic and
 * heat layers. The location client and sensor listener start when setUserVisibleHint reports the
 * page visible, and stop when it is hidden or stopped; onResume restarts location after onStop has
 * flagged it. LocationReceiver and onSensorChanged both write the shared latitude, longitude,
 * accuracy and direction fields and push a combined MyLocationData to the map. The last
 * coordinates are saved to shared preferences in onStop and seed the starting camera in
 * onCreateView.
 */
package com.teltenex.compass.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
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
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.teltenex.compass.App;
import com.teltenex.compass.R;
import com.teltenex.compass.activity.CameraMapActivity;
import com.teltenex.compass.altitude.DeviceUtils;
import com.teltenex.compass.altitude.NetworkUtils;
import com.teltenex.compass.altitude.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * One instance is the sensor listener, the click handler and the checked-change listener for both
 * the map-type radio group and the two checkboxes; onClick and both onCheckedChanged overloads
 * dispatch on view ids.
 */
public class MapFragment extends Fragment implements SensorEventListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Kept across onCreateView calls, so the layout and its button listeners are built only once,
     * while the map view is rebuilt each time.
     */
    protected View rootView;
    FrameLayout mapContainer;
    private SharedPreferences prefs;
    protected String address;
    /**
     * Set the first time the page becomes visible; it gates the sensor lookup and the first-fix
     * camera animation in LocationReceiver.
     */
    private boolean initialized = false;
    private MapView mapView;
    /**
     * Holds a fixed default until onCreateView reads saved coordinates; each received fix then
     * replaces it.
     */
    private LatLng currentLatLng = new LatLng(39.92235, 116.380338);
    private BaiduMap baiduMap;
    MyLocationConfiguration.LocationMode locationMode = MyLocationConfiguration.LocationMode.NORMAL;
    /**
     * Set by onStop and cleared by onResume, which then restarts location updates.
     */
    boolean needRelocate = false;
    /**
     * True from the moment startLocation creates a client until a stop path clears it; while true,
     * startLocation only asks the existing client for a fresh fix.
     */
    boolean locationStarted = false;
    public LocationClient locationClient;
    public BDAbstractLocationListener locationListener = new LocationReceiver();
    /**
     * Cleared by the first fix that arrives after the page is initialized; only that fix moves the
     * camera and shows the address toast.
     */
    private boolean firstLocate = true;
    private SensorManager sensorManager;
    protected Sensor sensor;
    /**
     * Heading last pushed to the map; readings within one degree of it are ignored.
     */
    private Double lastDirection = 0.0;
    private int direction = 0;
    private float accuracy;
    /**
     * Zero in both means no position is known yet; onStop then skips saving.
     */
    private double latitude = 0;
    private double longitude = 0;
    private MyLocationData myLocationData;
    private PopupWindow popupWindow;
    private int statusBarHeight;
    private Dialog shareDialog;
    private File screenshotFile;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A screenshot that is ready after the page has left its activity is not offered.
            if (getContext() == null) {
                return true;
            }
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    if (screenshotFile != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext().getApplicationContext(), "com.teltenex.compass.fileProvider", screenshotFile));
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshotFile));
                        }
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.string_screenshot_share_text));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                    // Needed because the chooser may be started from a context outside an activity
                    // task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.string_select_app_to_share)));
                    shareDialog.dismiss();
                    break;
                // takeScreenshot sends this after every attempt, including after what 1, so the
                // dialog closes even when composing or saving fails.
                case 2:
                    shareDialog.dismiss();
                    break;
            }
            return true;
        }
    });


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The SDK is initialized before any MapView is built. BD09LL matches the "bd09ll" type
        // requested in startLocation, so saved and received coordinates share one system.
        SDKInitializer.initialize(App.getInstance());
        SDKInitializer.setCoordType(CoordType.BD09LL);
        if (null == rootView) {

            rootView = inflater.inflate(R.layout.map_view, container, false);
            mapContainer = (FrameLayout) rootView.findViewById(R.id.map_container);
            rootView.findViewById(R.id.iv_share).setOnClickListener(this);
            rootView.findViewById(R.id.iv_locate).setOnClickListener(this);
            rootView.findViewById(R.id.iv_change_mode).setOnClickListener(this);
            rootView.findViewById(R.id.iv_camera).setOnClickListener(this);
            ((CheckBox) rootView.findViewById(R.id.cb_traffic)).setOnCheckedChangeListener(this);
        }
        MapStatus.Builder builder = new MapStatus.Builder();
        // The same preferences that onStop writes the last coordinates to.
        prefs = getContext().getSharedPreferences("THE_NAME", Context.MODE_PRIVATE);
        String lat = prefs.getString("latitude", "39.915071");
        String lon = prefs.getString("longitude", "116.403907");

        // values in scientific notation are replaced by the default position
        if (lat.contains("E")) {
            // For example, a latitude of 0.0001 is saved by onStop as "1.0E-4". Both values are
            // reset together so the pair stays consistent.
            lat = "39.915071";
            lon = "116.403907";
        }

        float screenDensity = DeviceUtils.getScreenDensity(getContext());

        BaiduMapOptions options = new BaiduMapOptions();
        // If either string is empty, the options carry no target or zoom and the map starts from
        // its own status.
        if (!StringUtils.isEmpty(lat) && !StringUtils.isEmpty(lon)) {
            latitude = Double.valueOf(lat);
            longitude = Double.valueOf(lon);
            currentLatLng = new LatLng(latitude, longitude);
            builder.target(currentLatLng).zoom(15.0f);
            options.mapStatus(builder.build());
        }
        // The zoom controls sit 50dp from the right and 180dp from the bottom; on a 1080x1920
        // screen at density 3 that is point (930, 1380).
        options.zoomControlsPosition(new Point(DeviceUtils.getScreenWidth(getContext()) - (int) (50 * screenDensity), DeviceUtils.getScreenHeight(getContext()) - (int) (180 * screenDensity)));
        // The MapView of an earlier view is released before it is replaced.
        if (mapView != null) {
            mapView.onDestroy();
        }
        mapView = new MapView(getContext(), options);
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        baiduMap.setCompassPosition(new Point((int) (30 * screenDensity), (int) (90 * screenDensity)));
        baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Default marker and direction shown; setUserVisibleHint replaces this on first visibility
        // once the sensor is known.
        baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(locationMode, true, null));
        baiduMap.setBuildingsEnabled(false);
        // Re-applies the status the map was built with, so the starting target and zoom take
        // effect.
        MapStatus ms = baiduMap.getMapStatus();
        if (ms != null) {
            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(ms);
            baiduMap.setMapStatus(msu);
        }
        baiduMap.getUiSettings().setCompassEnabled(true);
        // rootView is reused, so the previous MapView must be removed before the new one is added.
        mapContainer.removeAllViews();
        mapContainer.addView(mapView);
        TextView tvCopyright = (TextView) rootView.findViewById(R.id.tv_map_copyright);
        // The approval number comes from the live map instance, so this label is rebuilt each time
        // a view is created.
        tvCopyright.setText("合作单位:北京百度网讯科技有限公司" + "\n" + "审图号:" + baiduMap.getMapApprovalNumber());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the map and stops any running location client; the fragment is not reused
        // after this.
        mapView.onDestroy();
        if (null != locationClient) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
            locationStarted = false;
        }
        baiduMap.setMyLocationEnabled(false);
        mapView = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The MapView must follow the fragment lifecycle; pause and resume are forwarded here and
        // in onResume.
        mapView.onPause();
        // The heading listener of a visible page rests while paused; onResume registers it again.
        if (null != sensor) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1234 is the code used when the camera button asks for the CAMERA permission.
        if (requestCode == 1234) {
            // Only an explicit denial shows the error dialog. An empty result array, as from an
            // interrupted request, falls through and opens the camera page.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                CameraMapActivity.showCameraErrorDialog(getContext());
            } else {
                Intent intent = new Intent(getContext(), CameraMapActivity.class);
                // Passes the latest fix; both are 0 if no position has arrived yet.
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                startActivity(intent);
                StatService.onEvent(getContext(), "地图相机按钮", "地图相机按钮");
                getActivity().overridePendingTransition(R.anim.slide_to_stay, R.anim.slide_to_out);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (needRelocate) {
            needRelocate = false;
            startLocation();
        }
        // Registers only while the page is visible, so resuming a hidden page leaves the sensor
        // off.
        if (null != sensor && getUserVisibleHint()) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the orientation sensor, values[0] is the azimuth in degrees.
        double direction = event.values[0];
        // For example, with lastDirection 10.0, a reading of 10.8 is dropped, while 11.5 updates
        // the marker to 11 and becomes the new reference.
        if (Math.abs(direction - lastDirection) > 1) {
            this.direction = (int) direction;
            // Combines the new heading with the last stored fix and accuracy, so the marker keeps
            // its position while it turns.
            myLocationData = new MyLocationData.Builder().accuracy(accuracy).direction(this.direction).latitude(latitude).longitude(longitude).build();
            baiduMap.setMyLocationData(myLocationData);
            lastDirection = direction;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    @Override
    public void onStop() {
        super.onStop();
        // Makes onResume restart location, since location stops below.
        needRelocate = true;
        if (latitude != 0 || longitude != 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("latitude", String.valueOf(latitude));
            editor.putString("longitude", String.valueOf(longitude));
            editor.apply();
        }
        // The client is stopped but not nulled. Because locationStarted becomes false, the next
        // startLocation builds a new client.
        if (null != locationClient) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
            locationStarted = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!initialized) {
                initialized = true;
                // Sensor lookup waits until the page is first shown and needs an attached context
                // at that point.
                sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
                if (null != sensorManager) {
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                }
                // If the map does not exist yet, the configuration set in onCreateView stays.
                if (null != baiduMap) {
                    if (null != sensor) {
                        baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
                        BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);
                        // With a sensor, the marker uses the custom icon and both the accuracy
                        // fill and border use translucent red ARGB 0x22FF0000.
                        baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, mCurrentMarker, 0x22FF0000, 0x22FF0000));
                    } else {
                        // Without an orientation sensor, the direction arrow is turned off.
                        baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, false, null));
                    }
                }
            }
            // Runs on every show: it builds a client the first time and after a hide, and
            // otherwise asks for a fresh fix.
            startLocation();
            if (null != sensor) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
            // Starts the usage timing event that the hidden branch ends.
            StatService.onEventStart(getContext(), "地图使用计时", "地图使用计时");
        } else {
            // Hiding stops the client and drops it, so the next show builds a new one.
            if (null != locationClient) {
                locationClient.unRegisterLocationListener(locationListener);
                locationClient.stop();
                locationClient = null;
                locationStarted = false;
            }
            // Skips the sensor and timing cleanup when the page was never shown, since neither was
            // started.
            if (initialized) {
                if (null != sensor) {
                    sensorManager.unregisterListener(this);
                }
                StatService.onEventEnd(getContext(), "地图使用计时", "地图使用计时");
            }
        }

    }

    /**
     * Creates, configures and starts a location client on the first call after a stop. Later calls
     * only request a new fix, which arrives through locationListener.
     */
    private void startLocation() {
        if (!locationStarted) {
            locationStarted = true;
            try {
                locationClient = new LocationClient(getContext());
                locationClient.registerLocationListener(locationListener);
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                option.setCoorType("bd09ll");
                // With a scan span of 2000 ms, fixes repeat every 2 seconds while the client runs.
                option.setScanSpan(2000);// 设置扫描间隔，单位是毫秒
                option.setIsNeedAddress(true);// 设置需要地址信息
                option.setOpenGps(true);// 打开gps
                option.setLocationNotify(true);// 设置是否当GPS有效时按照1S/1次频率输出GPS结果
                option.setIsNeedLocationDescribe(true);// 设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
                option.setIsNeedLocationPoiList(true);// 设置是否需要POI结果，可以在BDLocation.getPoiList里得到
                option.setIgnoreKillProcess(false);
                option.setOpenGps(true); // 打开gps
                option.SetIgnoreCacheException(false);
                option.setEnableSimulateGps(false);
                locationClient.setLocOption(option);
                locationClient.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (locationClient != null) {
                locationClient.requestLocation();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                StatService.onEvent(getContext(), "地图分享按钮", "地图分享按钮");
                // Sharing needs a network connection and a known address, because the watermark
                // prints the address.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    Toast.makeText(getContext(), getString(R.string.string_no_network_connection_please_check_network), Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(getContext(), getString(R.string.string_get_location_fail_camera_could_not_use), Toast.LENGTH_LONG).show();
                    return;
                }
                // The dialog cannot be cancelled by the user; only the handler's messages dismiss
                // it.
                shareDialog = new Dialog(getContext(), R.style.style_loading_dialog);
                shareDialog.setContentView(R.layout.dialog_share_screenshot);
                shareDialog.setCanceledOnTouchOutside(false);
                shareDialog.setCancelable(false);
                if (shareDialog.getWindow() != null) {
                    shareDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                ((TextView) (shareDialog.findViewById(R.id.tv_state))).setText(getString(R.string.string_generate_screenshot));
                shareDialog.show();
                takeScreenshot();
                break;
            case R.id.iv_locate:
                // Recentres on the last stored fix without changing the zoom.
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
                StatService.onEvent(getContext(), "地图路况按钮", "地图路况按钮");
                break;
            case R.id.iv_camera:
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The result comes back in onRequestPermissionsResult with code 1234, which
                    // then opens the camera page.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1234);
                } else {
                    Intent cameraIntent = new Intent(getContext(), CameraMapActivity.class);
                    cameraIntent.putExtra("latitude", latitude);
                    cameraIntent.putExtra("longitude", longitude);
                    startActivity(cameraIntent);
                    StatService.onEvent(getContext(), "地图相机按钮", "地图相机按钮");
                    getActivity().overridePendingTransition(R.anim.slide_to_stay, R.anim.slide_to_out);
                }
                break;
            case R.id.iv_change_mode:
                showMapTypePopup();
                StatService.onEvent(getContext(), "地图右边栏按钮", "地图右边栏按钮");
                break;

        }
    }

    /**
     * The popup and its listeners are built on the first call and then reused for each later show.
     */
    private void showMapTypePopup() {
        if (null == popupWindow) {
            View popContentView = getLayoutInflater().inflate(R.layout.map_type_layout, null);
            RadioButton satellite = (RadioButton) popContentView.findViewById(R.id.rb_satellite);
            RadioButton normal = (RadioButton) popContentView.findViewById(R.id.rb_normal);
            // Icons are 20% of the screen width at a 255:166 ratio; on a 1080-px screen that is
            // 216 by round(140.61) = 141 px.
            int iconWidth = Math.round(getResources().getDisplayMetrics().widthPixels * 0.20f);
            int iconHeight = Math.round(iconWidth * 166 / 255.0f);
            Drawable drawable1 = getResources().getDrawable(R.drawable.satellite_1);
            drawable1.setBounds(0, 0, iconWidth, iconHeight);
            Drawable drawable2 = getResources().getDrawable(R.drawable.normal_1);
            drawable2.setBounds(0, 0, iconWidth, iconHeight);
            satellite.setCompoundDrawables(null, drawable1, null, null);
            normal.setCompoundDrawables(null, drawable2, null, null);
            // The popup is 70% of the screen width wide and as tall as the map when first built;
            // later size changes of the map are not picked up.
            popupWindow = new PopupWindow(popContentView, Math.round(getResources().getDisplayMetrics().widthPixels * 0.70f), mapView.getMeasuredHeight());
            popupWindow.setClippingEnabled(false);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // A background drawable together with outside-touchable lets a tap outside the popup
            // dismiss it.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setAnimationStyle(R.style.popViewAnim);
            ((RadioGroup) popContentView.findViewById(R.id.rg_map_type)).setOnCheckedChangeListener(this);
            ((CheckBox) popContentView.findViewById(R.id.cb_heat_map)).setOnCheckedChangeListener(this);
            statusBarHeight = getStatusBarHeight();
        }
        // The popup is anchored to the top-right and pushed below the status bar by its measured
        // height.
        popupWindow.showAtLocation(mapView, Gravity.RIGHT | Gravity.TOP, 0, statusBarHeight);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Ids come from the popup's radio group; other ids are ignored.
        switch (checkedId) {
            case R.id.rb_normal:
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                break;
            case R.id.rb_satellite:
                baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The heat-map box lives in the popup and the traffic box in the root layout; both report
        // here.
        switch (buttonView.getId()) {
            case R.id.cb_heat_map:
                if (isChecked) {
                    baiduMap.setBaiduHeatMapEnabled(true);
                } else {
                    baiduMap.setBaiduHeatMapEnabled(false);
                }
                break;
            case R.id.cb_traffic:
                if (isChecked) {
                    Toast.makeText(getContext(), getString(R.string.traffic_visible), Toast.LENGTH_SHORT).show();
                    baiduMap.setTrafficEnabled(true);
                } else {
                    Toast.makeText(getContext(), getString(R.string.traffic_gone), Toast.LENGTH_SHORT).show();
                    baiduMap.setTrafficEnabled(false);
                }
                break;
        }

    }

    private int getStatusBarHeight() {
        Resources resources = getContext().getResources();
        // Looks up the platform status bar dimension by name; if it is not found, the height stays
        // 0 and the popup opens at the very top.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * Receives fixes every 2 seconds from the client started in startLocation and updates the
     * shared position fields the sensor handler also uses.
     */
    public class LocationReceiver extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // After onDestroy, mapView is null, so late fixes are ignored.
            if (location != null && mapView != null) {
                // A latitude whose text is in scientific notation leaves the previous coordinates
                // and accuracy in place; the marker still updates with the old values.
                if (!String.valueOf(location.getLatitude()).contains("E")) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    accuracy = location.getRadius();
                }
                currentLatLng = new LatLng(latitude, longitude);
                // Only the first fix after initialization zooms to 18 and shows the address. Fixes
                // that arrive before the page is shown skip this block and keep firstLocate true.
                if (firstLocate && initialized) {
                    firstLocate = false;
                    LatLng latLng = new LatLng(latitude, longitude);
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(latLng).zoom(18.0f);
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    // The GPS, network and offline fix types set the address. The three error
                    // types clear it, which blocks sharing until a later successful fix.
                    if (location.getLocType() == BDLocation.TypeGpsLocation) {
                        address = location.getAddrStr();
                        Toast.makeText(getContext(), address, Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                        address = location.getAddrStr();
                        Toast.makeText(getContext(), address, Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                        address = location.getAddrStr();
                        Toast.makeText(getContext(), address, Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == BDLocation.TypeServerError) {
                        address = null;
                        Toast.makeText(getContext(), getString(R.string.offline_location_fail), Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                        address = null;
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                        address = null;
                        Toast.makeText(getContext(), getString(R.string.cry_lcation_fail), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Later fixes move the marker, using this fix's radius and the current sensor
                    // heading.
                    myLocationData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(direction).latitude(latitude).longitude(longitude).build();
                    baiduMap.setMyLocationData(myLocationData);
                    // Only successful fix types replace the address; other types keep the previous
                    // one.
                    if (location.getLocType() == BDLocation.TypeGpsLocation
                            || location.getLocType() == BDLocation.TypeNetWorkLocation
                            || location.getLocType() == BDLocation.TypeOffLineLocation) {
                        address = location.getAddrStr();
                    }

                }
            }
        }
    }

    /**
     * Takes a map snapshot, adds an address and coordinate watermark below it, saves it as a PNG
     * and hands off to the handler to share it. Nothing happens if the map has not been built.
     */
    public void takeScreenshot() {
        if (null != baiduMap) {
            baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(final Bitmap bitmap) {
                    // Composing and writing the file run on a new thread, so the snapshot callback
                    // returns at once.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                View view = getLayoutInflater().inflate(R.layout.screenshot_watermark, null, false);
                                ((TextView) view.findViewById(R.id.tv_addr)).setText(getString(R.string.string_address) + ":" + address);
                                ((TextView) view.findViewById(R.id.tv_latitude)).setText(latitude < 0 ? getString(R.string.string_no_latitude) : (getString(R.string.string_camera_latitude) + ":" + CompassFragment.formatDegrees(latitude)));
                                ((TextView) view.findViewById(R.id.tv_longitude)).setText(longitude < 0 ? getString(R.string.string_no_longitude) : (getString(R.string.string_camera_longitude) + ":" + CompassFragment.formatDegrees(longitude)));
                                // A negative latitude or longitude shows the corresponding "no
                                // value" text instead of degrees.
                                view.destroyDrawingCache();
                                // The watermark is as wide as the screen and 86dp tall; at density
                                // 3 that is 1080 by 258 px.
                                view.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels,
                                        View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(Math.round(86.0f * getResources().getDisplayMetrics().density),
                                                View.MeasureSpec.EXACTLY));
                                view.layout(0, 0,
                                        view.getMeasuredWidth(),
                                        view.getMeasuredHeight());
                                // The drawing cache gives a bitmap of the laid-out watermark
                                // without attaching the view to a window.
                                view.setDrawingCacheEnabled(true);
                                Bitmap cropBitmap = view.getDrawingCache();
                                Bitmap screenshot = mergeBitmaps(bitmap, cropBitmap);
                                view.setDrawingCacheEnabled(false);
                                // Both source bitmaps are recycled once the merge has copied them;
                                // only the merged bitmap is saved.
                                cropBitmap.recycle();
                                bitmap.recycle();

                                String fileDir;
                                // Uses app-specific external storage when it is mounted and
                                // internal app storage otherwise; both live under a "picture"
                                // folder.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    fileDir = getContext().getExternalFilesDir(null) + File.separator + "picture";
                                } else {
                                    fileDir = getContext().getFilesDir() + File.separator + "picture";
                                }
                                File folder = new File(fileDir);
                                if (!folder.exists() || !folder.isDirectory()) {
                                    folder.mkdirs();
                                }
                                // The name is fixed, so each share overwrites the previous
                                // screenshot.
                                String localScreenshotPath = fileDir + File.separator + "screenshot.png";
                                screenshotFile = new File(localScreenshotPath);
                                FileOutputStream out = new FileOutputStream(screenshotFile);
                                screenshot.compress(Bitmap.CompressFormat.PNG, 60, out);
                                out.flush();
                                out.close();
                                // Sent only after the file is fully written and closed.
                                handler.sendEmptyMessage(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sent on both success and failure, after the try block.
                            handler.sendEmptyMessage(2);
                        }
                    }).start();

                }
            });
        }
    }


    // stacks the second bitmap below the first one
    private Bitmap mergeBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
        // The result has the first bitmap's width and the two heights summed. For example,
        // 1080x1920 plus a 1080x258 watermark gives 1080x2178; a wider second bitmap is clipped on
        // the right.
        int width = bitmap1.getWidth();
        int height = bitmap1.getHeight();
        Bitmap merged = Bitmap.createBitmap(width, height + bitmap2.getHeight(), bitmap1.getConfig());
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(bitmap1, 0, 0, null);
        canvas.drawBitmap(bitmap2, 0, height, null);
        return merged;
    }


}
