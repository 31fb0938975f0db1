/*
 * Turns device sensors and location fixes into a compass screen. Headings come from the
 * orientation sensor, or from the accelerometer plus magnetometer when no orientation sensor
 * exists; each accepted heading updates the direction text and sets a target angle, and a handler
 * loop running about every 16 ms eases the drawn dial toward that target. Position comes from two
 * sources at once: the Baidu LocationClient fills in coordinates, address and a table-based
 * altitude, while the platform GPS provider and its NMEA stream supply coordinates and altitude
 * directly. onCreateView must run before onActivityCreated, which wires views, sensors and
 * location. onPause stops sensors, GPS and the dial loop, and onResume starts them again.
 */
package com.teltenex.compass.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mobstat.StatService;
import com.teltenex.compass.CompassView;
import com.teltenex.compass.R;
import com.teltenex.compass.c.PreferencesStore;
import com.teltenex.compass.altitude.PrivacyDialogs;
import com.teltenex.compass.altitude.AltitudeTable;
import com.teltenex.compass.altitude.StringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class CompassFragment extends Fragment implements SensorEventListener, View.OnClickListener {

    /**
     * Angle the dial is drawn at. rotationRunnable moves it a fraction of the way toward
     * targetAngle on each frame, and normalizeAngle keeps it within 0 to 360.
     */
    private float currentAngle;
    /**
     * Angle the dial should settle at. updateDirectionText writes it from rotationOffset, and
     * initViews resets it to 0.
     */
    private float targetAngle;

    private View rootView;
    private RelativeLayout overlayLayout;
    private ImageView animationImage;
    private Button closeButton;
    private AnimationDrawable animation;

    /**
     * Launch counter mirrored in the "openCount" preferences. It goes up once per
     * onActivityCreated and once per close-button press, and the magnetic overlay is shown only
     * while it is not exactly 3.
     */
    private int openCount;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Whole-meter altitude from the last GPS or NMEA reading, truncated rather than rounded (45.8
     * becomes 45).
     */
    private int altitudeMeters;
    private int satelliteCount;
    /**
     * Two-decimal format for NMEA altitude, so 123.456 prints as "123.46". It uses the default
     * locale symbols, unlike the pressure format.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.00");
    /**
     * Set once GPS or NMEA has given a nonzero altitude. While it is set, the Baidu listener does
     * not overwrite the altitude with the table value. updateLocation clears it before each new
     * fix.
     */
    boolean hasNmeaAltitude;

    /**
     * Last heading accepted by the throttle, in degrees. Each new reading is compared with it, not
     * with the previous raw reading.
     */
    private float lastHeading;
    /**
     * Time of the last accepted heading in milliseconds. It starts at 0, so the first reading
     * passes the 100 ms check at once.
     */
    long lastUpdateTime = 0;

    /**
     * When true, headings are computed from accelerometer and magnetometer data in onSensorChanged
     * instead of read from the orientation sensor.
     */
    boolean useAccelFallback = false;
    boolean sensorWarningShown = false;

    private TextView directionText;
    private LocationManager locationManager;
    private String locationProvider;
    private Sensor pressureSensor;
    private boolean paused;
    /**
     * Heading with a sign that depends on the mode: kept positive when isCompassRun() is true,
     * negated otherwise. updateDirectionText normalizes it into targetAngle, so a heading of 90 in
     * the negated mode becomes -90 and then 270.
     */
    private float rotationOffset;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView magneticText;
    private TextView altitudeText;
    private TextView addressText;
    private SensorManager sensorManager;
    private TextView pressureText;
    /**
     * Stays null if construction throws in onActivityCreated. Every use below checks it first.
     */
    public LocationClient locationClient = null;
    /**
     * modeConfig decides which dial and layout are used; appConfig is consulted only for the
     * visitor-mode check in click handlers.
     */
    PreferencesStore modeConfig, appConfig;
    public BDAbstractLocationListener locationListener;
    private String address;
    String province;
    String city;
    private TextView lockText;
    /**
     * Toggled by the lock button. While true, both heading paths return early, so the direction
     * text and the dial target freeze.
     */
    boolean locked = false;
    boolean keepScreenOn = false;
    ImageView gpsWarningIcon;
    protected TextView latHemisphereText;
    protected TextView lonHemisphereText;
    LinearLayout permissionLayout;
    protected View tipView, tipBackground;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the fragment, and rotationRunnable runs there.
     */
    private final Handler rotationHandler = new Handler();

    /**
     * Dial animation step. Each run moves currentAngle toward targetAngle and hands the result to
     * whichever CompassView is active.
     */
    private Runnable rotationRunnable = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                if (currentAngle != targetAngle) {
                    float targetValue = targetAngle;
                    // Picks the short way around the circle. With current 350 and target 10, the
                    // difference is -340, so the target is treated as 370 and the dial moves +20
                    // through north rather than -340.
                    if (targetAngle - currentAngle > 180) {
                        targetValue -= 360;
                    } else if (targetAngle - currentAngle < -180) {
                        targetValue += 360;
                    }

                    float distance = (targetValue - currentAngle);
                    // range is the distance clamped to magnitude 1. Because its magnitude never
                    // exceeds 1, the 0.3 factor is chosen, and the default AccelerateInterpolator
                    // squares it to 0.09, so each frame covers 9% of the gap. With a distance of
                    // 20 the step is 1.8, taking 350 to 351.8.
                    float range = Math.abs(distance) > 1 ? (distance > 0 ? 1 : -1) : distance;
                    currentAngle = normalizeAngle(currentAngle + distance * interpolator.getInterpolation(Math.abs(range) > 1 ? 0.4f : 0.3f));

                    // Creates the preferences store here if the loop runs before initViews has set
                    // it.
                    if (modeConfig == null) {
                        modeConfig = new PreferencesStore(getActivity());
                    }
                    // Only one of the two dials is driven, the same one whose layout initViews and
                    // CompassRunReceiver make visible.
                    if (modeConfig.isCompassRun()) {
                        if (altCompassView != null) {
                            altCompassView.updateDirection(currentAngle);
                        }
                    } else {
                        if (compassView != null) {
                            compassView.updateDirection(currentAngle);
                        }
                    }
                }
                // Re-posts itself once a frame (16 ms), so the animation runs until paused is set.
                // Nothing else stops this loop, and onResume posts it again.
                rotationHandler.postDelayed(rotationRunnable, 16l);
            }
        }
    };
    float[] gravity = new float[3];
    float[] geomagnetic = new float[3];
    private Sensor magnetometer;
    private Sensor accelerometer;
    private Sensor orientationSensor;
    RelativeLayout keepScreenOnView, lockView, pressureLayout, magneticLayout;
    FrameLayout magneticFrame;
    private AccelerateInterpolator interpolator;
    private RelativeLayout modeLayoutA, modeLayoutB;
    CompassView compassView, altCompassView;
    CompassRunReceiver receiver = new CompassRunReceiver();
    private Vibrator vibrator;

    /**
     * Seven frames, each shown for 200 ms in a repeating loop, giving a cycle of 1.4 s for the
     * magnetic-overlay animation.
     */
    int[] animationFrames = new int[]{
            R.drawable.shaker_1, R.drawable.shaker_2, R.drawable.shaker_3, R.drawable.shaker_4,
            R.drawable.shaker_5, R.drawable.shaker_6, R.drawable.shaker_7
    };


    public CompassFragment() {
    }


    /**
     * Runs after onCreateView, so rootView exists for initViews. It picks sensors, sets up both
     * location paths, builds the overlay animation, bumps the launch counter and registers the
     * mode-change receiver.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appConfig = new PreferencesStore(getContext());
        sensorManager = (SensorManager) getActivity().getSystemService(
                Activity.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 检查是否有真实磁力计
        if (magnetometer == null && !sensorWarningShown) {
            // Set before the toast, so the warning appears only once for the life of this fragment
            // instance even if this method runs again.
            sensorWarningShown = true;
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.magneti_not_supported), Toast.LENGTH_LONG).show();
        }
        // 判断是否需要使用加速度 fallback
        useAccelFallback = false;
        // With neither an orientation sensor nor an accelerometer, neither heading path runs and
        // the dial stays at its initial angle.
        if (orientationSensor == null && accelerometer != null) {
            useAccelFallback = true;
        }
        // 注册加速度传感器
        if (accelerometer != null) {
            // onPause unregisters every sensor; onResume registers the accelerometer again.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor != null) {
            // The temperature sensor is registered alongside the pressure sensor, but
            // onSensorChanged has no case for it, so its events fall to default.
            sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE), SensorManager.SENSOR_DELAY_GAME);
        }

        if (locationClient == null) {
            try {
                // Built on the application context. A failure is only printed, leaving the client
                // null so every later location call through it is skipped.
                locationClient = new LocationClient(getContext().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (locationListener == null) {
            // The same listener object is kept across calls, so onDestroy can unregister exactly
            // what was registered here.
            locationListener = new BaiduLocationListener();
        }
        if (locationClient != null) {
            locationClient.registerLocationListener(locationListener);
        }

        //震动
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // No connection only produces a toast. Location setup below still proceeds.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
        }

        // Order matters: initViews assigns the views that the rest of this method uses, and
        // initLocationManager must set locationManager before checkGpsEnabled reads it.
        initViews();
        startLocationClient();
        initLocationManager();
        checkGpsEnabled();
//        访问次数
        SharedPreferences openCountPreferences = getActivity().getSharedPreferences("openCount", Context.MODE_PRIVATE);
        // Read before the increment below, so the close button and the magnetic overlay see the
        // stored count.
        openCount = openCountPreferences.getInt("openCount", 0);

//        防瞄动画
        animation = new AnimationDrawable();
        // The frames are added on the main thread, where the magnetic readings start and stop it.
        for (int f = 0; f < 7; f++) {
            // setOneShot and setImageDrawable are repeated on every pass. The outcome is one
            // looping drawable of all seven frames set on the image.
            animation.addFrame(getResources().getDrawable(animationFrames[f]), 200);
            animation.setOneShot(false);
            animationImage.setImageDrawable(animation);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Re-reads the stored count rather than using the field, then stores one more. For
                // example, a stored 2 becomes 3, after which the overlay stops appearing.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("openCount", Context.MODE_PRIVATE);
                int i = sharedPreferences.getInt("openCount", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                CompassFragment.this.openCount = (i + 1);
                editor.putInt("openCount", openCount);
                editor.apply();
                animation.stop();
                overlayLayout.setVisibility(View.GONE);
            }

        });

        // Counts this launch. On the very first run the stored value goes from 0 to 1.
        SharedPreferences.Editor editor = openCountPreferences.edit();
        openCount++;
        editor.putInt("openCount", openCount);
        editor.apply();

//       动态注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast with this action makes CompassRunReceiver re-read the mode and swap
        // layouts. onDestroy unregisters the receiver.
        intentFilter.addAction("doudou_compass_run");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        // Only the close-tip button is handled. It hides the tip and records in the "record"
        // preferences that the first run is over.
        switch (v.getId()) {
            case R.id.close_tip_btn: {
                if (tipBackground != null) {
                    tipView.setVisibility(View.GONE);
                    tipBackground.setVisibility(View.GONE);
                    markNotFirstRun();
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept in a field, so a second onCreateView returns the same view
        // instead of inflating again.
        if(rootView == null){

            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_compass, container,false);

        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down in this order: the Baidu listener, the broadcast receiver, then the Baidu
        // client itself.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
        }
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        if (locationClient != null) {
            locationClient.stop();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Ends three analytics timers on every pause. The compass timer is also started and ended
        // from setUserVisibleHint.
        StatService.onEventEnd(getContext(), "设置", "设置");
        StatService.onEventEnd(getContext(), "指南针", "指南针");
        StatService.onEventEnd(getContext(), "水平仪", "水平仪");
        // Drops every sensor registered for this listener, including the accelerometer and
        // pressure sensors from onActivityCreated.
        sensorManager.unregisterListener(this);
        if (locationProvider != null) {
            locationManager.removeUpdates(gpsListener);
        }
        if (nmeaListener != null) {
            locationManager.removeNmeaListener(nmeaListener);
        }
        // Once set, rotationRunnable stops re-posting itself on its next run.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sensor registration runs on a separate thread. The location refresh and dial restart
        // below do not wait for it.
        new Thread() {
            public void run() {
                super.run();
                // 注册磁力计监听
                if (magnetometer != null) {
                    sensorManager.registerListener(
                            CompassFragment.this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL
                    );
                }
                // 注册方向传感器监听
                if (orientationSensor != null) {
                    sensorManager.registerListener(
                            CompassFragment.this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL
                    );
                }
                sensorManager.registerListener(CompassFragment.this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(CompassFragment.this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(CompassFragment.this, sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE), SensorManager.SENSOR_DELAY_GAME);
            }
        }.start();
        refreshLocation();
        // Cleared before posting, so the first run of rotationRunnable keeps looping. Reversing
        // these two lines would let it stop after one frame.
        paused = false;
        rotationHandler.postDelayed(rotationRunnable, 20);
    }

    /**
     * Restarts the Baidu client, then, only with fine-location permission, shows the last known
     * GPS fix, asks for GPS updates every 2000 ms or 10 m, and starts a fresh NMEA altitude
     * listener. Without permission only the Baidu part runs.
     */
    public void refreshLocation() {
        startLocationClient();
        if (locationProvider != null) {
            int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasAccessFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            updateLocation(locationManager
                    .getLastKnownLocation(locationProvider));
            locationManager
                    .requestLocationUpdates(locationProvider, 2000, 10, gpsListener);

            listenNmeaAltitude(getContext());
        }
    }

    /**
     * Platform GPS listener, registered in refreshLocation and removed in onPause. Every path
     * through it ends in updateLocation.
     */
    LocationListener gpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {//当坐标改变时触发该方法
            updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            // Any status other than OUT_OF_SERVICE re-reads the last known GPS fix, which may be
            // null and then shows the warning icon.
            if (status != LocationProvider.OUT_OF_SERVICE) {
                updateLocation(locationManager.getLastKnownLocation(locationProvider));
            }
        }
    };

    /**
     * Receives Baidu fixes. It stores coordinates, satellite count, province and city in fields,
     * shows the table altitude, and updates the address and coordinate text for GPS and network
     * fixes.
     */
    private class BaiduLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {

                latitude = location.getLatitude();
                longitude = location.getLongitude();
                satelliteCount = location.getSatelliteNumber();
                province = location.getProvince();
                city = location.getCity();

                // The altitude lookup needs both province and city. An empty result, or an
                // altitude already taken from GPS or NMEA, leaves the altitude text unchanged.
                if (!StringUtils.isEmpty(province) && !StringUtils.isEmpty(city)) {
                    String altitude_from_table = AltitudeTable.lookupAltitude(province, city);
                    if (!StringUtils.isEmpty(altitude_from_table)) {
                        if (!hasNmeaAltitude) {
                            gpsWarningIcon.setVisibility(View.GONE);
                            altitudeText.setText(altitude_from_table + "m");
                        }
                    }
                }

                // Only GPS and network fixes reach the screen. Other fix types still update the
                // latitude and longitude fields without redrawing them.
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    try {
                        address = location.getAddrStr();
                        // The text changes are posted through addressText, so they run on the
                        // thread that owns the views.
                        addressText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (address != null) {
                                    // A null or empty address keeps whatever text is already
                                    // shown, including the permission prompt set in initViews.
                                    if (!address.equals("")) {
                                        addressText.setText(address);
                                    }
                                }
                                // The hemisphere label carries the sign, so only the magnitude is
                                // formatted. A latitude of -33.5 shows the south label with
                                // 33°30'0".
                                if (latitude < 0) {
                                    latHemisphereText.setText(getString(R.string.south));
                                    latitudeText.setText(formatDegrees(-latitude));
                                } else {
                                    latHemisphereText.setText(getString(R.string.north));
                                    latitudeText.setText(formatDegrees(latitude));
                                }

                                if (longitude < 0) {
                                    lonHemisphereText.setText(getString(R.string.west));
                                    longitudeText.setText(formatDegrees(-longitude));
                                } else {
                                    lonHemisphereText.setText(getString(R.string.east));
                                    longitudeText.setText(formatDegrees(longitude));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    // Same display steps as the GPS branch, applied to network fixes.
                    try {
                        address = location.getAddrStr();
                        addressText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (address != null) {
                                    if (!address.equals("")) {
                                        addressText.setText(address);
                                    }
                                }
                                if (latitude < 0) {
                                    latHemisphereText.setText(getString(R.string.south));
                                    latitudeText.setText(formatDegrees(-latitude));
                                } else {
                                    latHemisphereText.setText(getString(R.string.north));
                                    latitudeText.setText(formatDegrees(latitude));
                                }

                                if (longitude < 0) {
                                    lonHemisphereText.setText(getString(R.string.west));
                                    longitudeText.setText(formatDegrees(-longitude));
                                } else {
                                    lonHemisphereText.setText(getString(R.string.east));
                                    longitudeText.setText(formatDegrees(longitude));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dispatches on sensor type. Temperature and any other type fall to default and are
        // ignored.
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ORIENTATION: {
            /*方向传感器*/
                if (locked) {
                    return;
                }
                // 计算当前方位角
                float newHeading = event.values[0];
                // 同时写文本的时候节流：仅当距上次超过 100 ms 才更新文字
                long now = System.currentTimeMillis();
                // Throttles the update to at most one per 100 ms. A reading that comes sooner is
                // not taken as the last heading, so the next one is still measured against the
                // heading shown. The target angle for the dial is set inside updateDirectionText,
                // so the dial target follows the same throttle.
                if (Math.abs(newHeading - lastHeading) > 1.0f && now - lastUpdateTime > 100) {            // ← 避免拼接太快
                    lastHeading = newHeading;
                    // The heading keeps its sign in isCompassRun() mode and is negated otherwise;
                    // updateDirectionText turns either form into a 0 to 360 target.
                    if (modeConfig.isCompassRun()) {
                        rotationOffset = lastHeading * 1.0f;
                    } else {
                        rotationOffset = lastHeading * -1.0f;
                    }
                    updateDirectionText(lastHeading);
                    lastUpdateTime = now;
                }

                break;
            }

            case Sensor.TYPE_PRESSURE: {

                // The US symbols force a period as the decimal separator. DecimalFormat rounds
                // half-even, so a reading of 1013.25 prints as "1013.2hPa".
                float pressure = event.values[0];
                DecimalFormat df1 = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));//保留1位小数
                //设置气压计
                pressureText.setText(df1.format(pressure) + "hPa");
                break;
            }

            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_MAGNETIC_FIELD: {
                // Both sensors share this case. Each stores its latest copy, and the fallback
                // heading below combines whichever copies are current.
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // 保存重力
                    gravity = event.values.clone();
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    // 保存地磁
                    geomagnetic = event.values.clone();
                    // 显示磁场强度
                    try {
                        // Field strength is the vector length. A reading of (30, 0, -40) gives 50,
                        // and Math.rint returns a double, so the text reads "50.0μT".
                        double magnitude = Math.sqrt(event.values[0] * event.values[0]
                                + event.values[1] * event.values[1]
                                + event.values[2] * event.values[2]);
                        magneticText.setText(Math.rint(magnitude) + "μT");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 磁场数值异常时显示提示动画
                    float x = event.values[0], y = event.values[1], z = event.values[2];
                    // A large positive x or y, or a strongly negative z, shows the overlay and
                    // starts the animation, except when openCount is exactly 3.
                    if (x > 150 || y > 150 || z < -150) {
                        if (openCount < 3 || openCount > 3) {
                            overlayLayout.setVisibility(View.VISIBLE);
                            if (!animation.isRunning()) {
                                animation.start();
                            }
                        }
                    } else if (x < 0 && y > 5 && z > 15) {
                        animation.stop();
                        if (overlayLayout.getVisibility()==View.VISIBLE){
                            vibrator.vibrate(500);
                        }
                        overlayLayout.setVisibility(View.GONE);
                    }
                }

                // ---------- 判断是否需要计算方位角 ----------
                if (!useAccelFallback) return;   // 系统有真实方向角时，直接忽略
                // Locking blocks only the heading. The magnetic text and the overlay above still
                // update.
                if (locked) return;

                float[] rotationMatrix = new float[9];

                // The inclination matrix is not needed, so null is passed. The stored arrays are
                // all zeros until each sensor has delivered at least once.
                SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);

                //计算方位角
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientation);

                // getOrientation returns azimuth in radians in the range -π to π, clockwise from
                // north like the orientation sensor's heading. Negatives are lifted by 360 below,
                // so the stored heading lies in the range 0 to 360.
                float newHeading = (float) Math.toDegrees(orientation[0]);

                // 同时写文本的时候节流：仅当距上次超过 100 ms 才更新文字
                long now = System.currentTimeMillis();
                // 若方向变化大于阈值，则更新
                if (Math.abs(newHeading - lastHeading) > 1.0f && now - lastUpdateTime > 100) {            // ← 避免拼接太快

                    lastHeading = newHeading;

                    // 保持 0~360 范围
                    if (lastHeading < 0) lastHeading += 360;

                    // 设置旋转角度
                    if (modeConfig.isCompassRun()) {
                        // Same sign rule as the orientation-sensor path.
                        rotationOffset = lastHeading * 1.0f;
                    } else {
                        rotationOffset = lastHeading * -1.0f;
                    }
                    updateDirectionText(lastHeading);
                    lastUpdateTime = now;
                }

                break;
            }

            default:
                break;
        }
    }


    /**
     * Adding 720 keeps the left operand of Java's %, which takes the sign of the dividend,
     * non-negative for any input down to -720. So -90 maps to 270 and 370 maps to 10.
     */
    private float normalizeAngle(float angle) {
        return (angle + 720) % 360;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Writes isFirst=false into the "record" preferences and applies it asynchronously.
     */
    private void markNotFirstRun() {
        Context context = getContext();
        SharedPreferences preferences = context.getSharedPreferences("record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirst", false);
        editor.apply();
    }

    /**
     * Looks up views from rootView and sets their initial state and listeners. It depends on
     * magnetometer and pressureSensor already being set by onActivityCreated, since their values
     * choose what is visible.
     */
    private void initViews() {
        modeConfig = new PreferencesStore(getContext());
        keepScreenOnView = (RelativeLayout) rootView.findViewById(R.id.keep_screen_on_btn);
        lockView = (RelativeLayout) rootView.findViewById(R.id.lock_btn);
        TextView slightScreenText = (TextView) rootView.findViewById(R.id.slight_screen_text);
        lockText = (TextView) rootView.findViewById(R.id.lock_text);
        directionText = (TextView) rootView.findViewById(R.id.direction_text);
        latitudeText = (TextView) rootView.findViewById(R.id.latitude_text);
        addressText = (TextView) rootView.findViewById(R.id.address_text);
        longitudeText = (TextView) rootView.findViewById(R.id.longitude_text);
        altitudeText = (TextView) rootView.findViewById(R.id.altitude_text);
        pressureText = (TextView) rootView.findViewById(R.id.pressure_text);
        pressureLayout = (RelativeLayout) rootView.findViewById(R.id.pressure_layout);
        latHemisphereText = (TextView) rootView.findViewById(R.id.latitude_label);
        lonHemisphereText = (TextView) rootView.findViewById(R.id.longitude_label);
        permissionLayout = (LinearLayout) rootView.findViewById(R.id.lrr);

        // The dial loop is held paused until onResume clears this flag.
        paused = true;
        currentAngle = 0;
        targetAngle = 0;
        interpolator = new AccelerateInterpolator();

        paused = true;
        compassView = (CompassView) rootView.findViewById(R.id.compass_view);
        altCompassView = (CompassView) rootView.findViewById(R.id.alt_compass_view);
        modeLayoutA = (RelativeLayout) rootView.findViewById(R.id.mode_a);
        modeLayoutB = (RelativeLayout) rootView.findViewById(R.id.mode_b);
        magneticLayout = (RelativeLayout) rootView.findViewById(R.id.magnetic_layout);
        magneticFrame = (FrameLayout) rootView.findViewById(R.id.magnetic_frame);
        magneticText = (TextView) rootView.findViewById(R.id.magnetic_text);
        // Exactly one of the two mode layouts is visible. CompassRunReceiver applies the same rule
        // when the mode changes.
        if (modeConfig.isCompassRun()) {
            modeLayoutB.setVisibility(View.VISIBLE);
            modeLayoutA.setVisibility(View.GONE);
        } else {
            modeLayoutA.setVisibility(View.VISIBLE);
            modeLayoutB.setVisibility(View.GONE);
        }

        overlayLayout = (RelativeLayout) rootView.findViewById(R.id.overlay_layout);
        animationImage = (ImageView) rootView.findViewById(R.id.shaker_animation_image);
        closeButton = (Button) rootView.findViewById(R.id.close_btn);

        if (!keepScreenOn) {
            keepScreenOnView.setBackgroundResource(R.mipmap.not_choice);
        } else {
            keepScreenOnView.setBackgroundResource(R.mipmap.choiced);
        }
        keepScreenOnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In visitor mode, every click handler in this method shows the privacy dialog and
                // makes no other change.
                if (appConfig != null && appConfig.isVisitorMode()) {
                    PrivacyDialogs.showPrivacyDialog(getContext());
                    return;
                }
                // The window flag and the button background follow the toggled field, so the two
                // always match.
                keepScreenOn = !keepScreenOn;
                Window window = getActivity().getWindow();
                if (!keepScreenOn) {
                    keepScreenOnView.setBackgroundResource(R.mipmap.not_choice);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    keepScreenOnView.setBackgroundResource(R.mipmap.choiced);
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                StatService.onEvent(getContext(), "常亮", "常亮");
            }
        });
        if (locked) {
            lockText.setText(getContext().getResources().getString(R.string.locked));
            lockView.setBackgroundResource(R.mipmap.choiced);
        } else {
            lockText.setText(getContext().getResources().getString(R.string.lock));
            lockView.setBackgroundResource(R.mipmap.not_choice);
        }
        lockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appConfig != null && appConfig.isVisitorMode()) {
                    PrivacyDialogs.showPrivacyDialog(getContext());
                    return;
                }
                // Flipping the lock freezes or releases the heading updates in onSensorChanged.
                locked = !locked;
                if (locked) {
                    lockText.setText(getContext().getResources().getString(R.string.locked));
                    lockView.setBackgroundResource(R.mipmap.choiced);
                } else {
                    lockText.setText(getContext().getResources().getString(R.string.lock));
                    lockView.setBackgroundResource(R.mipmap.not_choice);
                }
                StatService.onEvent(getContext(), "锁住", "锁住");
            }
        });
        gpsWarningIcon = (ImageView) rootView.findViewById(R.id.gps_warning);
        gpsWarningIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appConfig != null && appConfig.isVisitorMode()) {
                    PrivacyDialogs.showPrivacyDialog(getContext());
                    return;
                }
                // With GPS switched off, the toast asks the user to enable it. Otherwise, or when
                // locationManager is null, the toast reports that location failed.
                if (locationManager != null) {
                    boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gps) {
                        Toast.makeText(getActivity(), R.string.open_gps, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(getActivity(), R.string.location_failed, Toast.LENGTH_LONG).show();
            }
        });
        // The magnetic-strength views are shown only when the device has a magnetometer.
        if (magnetometer != null) {
            magneticLayout.setVisibility(View.VISIBLE);
            magneticFrame.setVisibility(View.VISIBLE);
        } else {
            magneticLayout.setVisibility(View.GONE);
            magneticFrame.setVisibility(View.GONE);
        }
        // The pressure row is shown only with a pressure sensor and no magnetometer, so the two
        // rows never appear together.
        if (pressureSensor != null && magnetometer == null) {
            pressureLayout.setVisibility(View.VISIBLE);
        } else {
            pressureLayout.setVisibility(View.GONE);
        }

        updateLayoutState();
        int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        // Without fine-location permission, both the address text and the permission row ask for
        // it with request code 12, and the coordinates show placeholders.
        if (hasAccessFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            addressText.setText("点击此处或在手机设置中，开启定位权限");
            addressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appConfig != null && appConfig.isVisitorMode()) {
                        PrivacyDialogs.showPrivacyDialog(getContext());
                        return;
                    }
                    Toast.makeText(getContext(), "请打开定位权限", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                }
            });
            permissionLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (appConfig != null && appConfig.isVisitorMode()) {
                        PrivacyDialogs.showPrivacyDialog(getContext());
                        return;
                    }
                    Toast.makeText(getContext(), "请打开定位权限", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                }
            });

            latHemisphereText.setText(getContext().getResources().getString(R.string.north));
            latitudeText.setText("- -");
            lonHemisphereText.setText(getContext().getResources().getString(R.string.east));
            longitudeText.setText("- -");
        } else {
            // With permission granted, any earlier request-permission listeners are removed from
            // both views.
            permissionLayout.setOnClickListener(null);
            addressText.setOnClickListener(null);
        }
    }

    /**
     * Reacts to the mode-change broadcast. In either mode it drops and re-adds the orientation
     * sensor, then shows the layout that matches isCompassRun().
     */
    class CompassRunReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction is called without a null check. The filter registered in onActivityCreated
            // admits only this action.
            if (intent.getAction().equals("doudou_compass_run")) {
                if (modeConfig == null) {
                    modeConfig = new PreferencesStore(getContext());
                }
                if (modeConfig.isCompassRun()) {
                    sensorManager.unregisterListener(CompassFragment.this, orientationSensor);
                    if (orientationSensor != null) {
                    sensorManager.registerListener(CompassFragment.this,orientationSensor, SensorManager.SENSOR_DELAY_NORMAL); }
                    modeLayoutB.setVisibility(View.VISIBLE);
                    modeLayoutA.setVisibility(View.GONE);
                } else {
                    sensorManager.unregisterListener(CompassFragment.this, orientationSensor);
                    if (orientationSensor != null) {
                    sensorManager.registerListener(CompassFragment.this,orientationSensor, SensorManager.SENSOR_DELAY_NORMAL); }
                    modeLayoutB.setVisibility(View.GONE);
                    modeLayoutA.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Holds only the most recent NMEA listener, so onPause and a later listenNmeaAltitude call can
     * remove it.
     */
    private OnNmeaMessageListener nmeaListener;

    public void listenNmeaAltitude(Context context){
        // Start of a 30-second listening window. Messages stamped more than 30 s later remove the
        // listener.
        long startTime = Calendar.getInstance().getTimeInMillis();
        if (locationManager == null){
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // OnNmeaMessageListener exists only from API 24 (N), so older devices get no NMEA
        // altitude.
        if (hasAccessFineLocationPermission == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Replaces any earlier listener, so repeated refreshLocation calls keep at most one
            // active.
            if (nmeaListener != null) {
                locationManager.removeNmeaListener(nmeaListener);
            }
            locationManager.addNmeaListener(nmeaListener = new OnNmeaMessageListener() {
                public void onNmeaMessage(String message, long timestamp) {
                    if (timestamp - startTime > 30 * 1000) {
                        locationManager.removeNmeaListener(this);
                        return;
                    }
                    if (context != null && ((Activity)context).isFinishing()) {
                        locationManager.removeNmeaListener(this);
                        return;
                    }
                    if (StringUtils.isEmpty(message)) return;
                    // Only $GNGGA sentences are read. In a GGA sentence, comma field 6 is the fix
                    // quality, where 0 means no fix, and field 9 is the altitude above mean sea
                    // level in meters.
                    if (message.startsWith("$GNGGA")){
                        String[] str = message.split(",");
                        if (str==null|| str.length<=6) return;
                        if (!str[6].isEmpty()){
                            int status = Integer.valueOf(str[6]);
                            if (status == 0){
                                System.out.println("@@@@ 定位无效");
                                return;
                            }
                        }
                        if (str==null|| str.length<=9) return;
                        if (!str[9].isEmpty()){
                            // A field-9 value of "45.3" prints as "45.30m". A zero altitude is not
                            // shown, but any non-empty altitude field still removes the listener,
                            // so only the first one counts.
                            double gpsAltitude = Double.parseDouble(str[9]);
                            if (gpsAltitude!=0){
                                hasNmeaAltitude = true;
                                altitudeMeters = (int) gpsAltitude;
                                gpsWarningIcon.setVisibility(View.GONE);
                                altitudeText.setText(decimalFormat.format(gpsAltitude) + "m");
                            }
                            locationManager.removeNmeaListener(this);
                        }
                    }
                }
            });
        }
    }


    /**
     * Sets the dial target from rotationOffset, then labels the heading with one of eight 45°
     * sectors centered on the compass points. The printed number is rounded: 100.4 shows the east
     * label with "100°". A direction outside 0 to 360 matches no branch and leaves the text
     * unchanged.
     */
    private void updateDirectionText(float direction) {
        targetAngle = normalizeAngle(rotationOffset);
        int dir = (int) Math.rint(direction);
        if (direction >= 0 && direction <= 22.5) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.north_direction) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (direction > 22.5 && direction <= 67.5) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.northeast) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (direction > 67.5 && direction <= 112.5) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.east_direction) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (direction > 112.5 && direction <= 157.5) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.southeast) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (direction > 157.5 && direction <= 202.5) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.south_direction) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (direction > 202.5 && direction <= 247.5) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.southwest) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (direction > 247.5 && direction <= 292.5) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.west_direction) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (direction > 292.5 && direction <= 337.5) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.northwest) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (direction > 337.5 && direction <= 360) {
            try {
                directionText.setText(getContext().getResources().getString(R.string.north_direction) + dir + "°");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Gets the system LocationManager and fixes the provider to GPS. refreshLocation and onPause
     * use the provider only when it is non-null.
     */
    public void initLocationManager() {
        //获取系统的LocationManager对象
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        //用来创建“标准”（Criteria）对象
        Criteria criteria = new Criteria();
        //设置定位精确度  Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则较为精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //设置是否要求海拔
        criteria.setAltitudeRequired(true);
        //设置是否要求方位
        criteria.setBearingRequired(false);
        //设置是否允许运营商收费
        criteria.setCostAllowed(false);
        //设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        //固定使用GPS定位
        locationProvider = "gps";
    }

    /**
     * Applies one GPS fix. A null fix shows the warning icon; a fix with altitude exactly 0 leaves
     * the text unchanged. The local latitude and longitude shadow the fields, so the fields keep
     * the Baidu values.
     */
    private void updateLocation(Location location) {
        // Cleared first, so the Baidu table altitude may show again unless this fix or NMEA
        // supplies a nonzero altitude.
        hasNmeaAltitude = false;
        if (location == null) {
            gpsWarningIcon.setVisibility(View.VISIBLE);
        } else {

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            altitude = location.getAltitude();
            if (altitude != 0) {
                altitudeMeters = (int) altitude;
                try {
                    hasNmeaAltitude = true;
                    gpsWarningIcon.setVisibility(View.GONE);
                    altitudeText.setText(altitudeMeters + "m");

                    if (latitude < 0) {
                        latHemisphereText.setText(getString(R.string.south));
                        latitudeText.setText(formatDegrees(-latitude));
                    } else {
                        latHemisphereText.setText(getString(R.string.north));
                        latitudeText.setText(formatDegrees(latitude));
                    }

                    if (longitude < 0) {
                        lonHemisphereText.setText(getString(R.string.west));
                        longitudeText.setText(formatDegrees(-longitude));
                    } else {
                        lonHemisphereText.setText(getString(R.string.east));
                        longitudeText.setText(formatDegrees(longitude));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startLocationClient() {
        // Builds the Baidu options, then start and requestLocation ask for an immediate fix. This
        // runs from onActivityCreated and again on every refreshLocation.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，设置定位模式，默认高精度
        option.setCoorType("bd09ll");//可选，设置返回经纬度坐标类型，默认gcj02
        // Requests a Baidu fix every 60 seconds, with address data, GPS allowed and coordinates in
        // degrees (bd09ll), as the page shows them and the map pages use them.
        option.setScanSpan(60000);//可选，设置发起定位请求的间隔，int类型，单位ms
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setNeedDeviceDirect(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        if (locationClient != null) {
            locationClient.setLocOption(option);
            locationClient.start();
            locationClient.requestLocation();
        }
    }

    /**
     * Converts decimal degrees to truncated degrees, minutes and seconds. For 39.9087: degrees 39,
     * 0.9087 × 3600 = 3271 seconds, which is 54 minutes and 31 seconds, giving 39°54'31". Callers
     * pass magnitudes and show the sign through hemisphere labels.
     */
    public static String formatDegrees(double decimalDegrees) {
        int degrees = (int) decimalDegrees;
        int totalSeconds = (int) ((decimalDegrees - degrees) * 3600);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        return String.valueOf(degrees) + "°" + String.valueOf(minutes) + "'" + String.valueOf(seconds) + "\"";
    }


    /**
     * Needs locationManager from initLocationManager and gpsWarningIcon from initViews. When GPS
     * is off it shows the warning icon and a toast.
     */
    public void checkGpsEnabled() {
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            gpsWarningIcon.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(),R.string.open_gps,Toast.LENGTH_LONG).show();
        }
    }

    private void updateLayoutState() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Starts or ends the compass analytics timer as the page becomes visible or hidden. onPause
     * also ends it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            StatService.onEventStart(getContext(), "指南针", "指南针");
        } else {
            StatService.onEventEnd(getContext(), "指南针", "指南针");
        }

    }

}
