/*
 * Hosts the app's main screen: a pager of compass, optional map, level and settings pages,
 * switched only by four bottom tabs, plus several launch-time chores. onCreate builds the page
 * list, checks for updates when a network is available, resets a launcher badge, schedules a
 * rating prompt on devices with heading sensors, and starts OAID retrieval. Update handling runs
 * as a chain through the handler: checkUpdate's callback posts message 28 or 29, a background
 * download posts 30 with the APK file, 30 waits three seconds and posts 31, and 31 shows the
 * update dialog. The choices made in that dialog are reported to a server from background threads.
 * Rating-prompt state lives in the "comment_event" SharedPreferences file and update state in
 * "app", and several methods read and write these files in turn.
 */
package com.teltenex.compass;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.teltenex.compass.Fragment.CompassFragment;
import com.teltenex.compass.Fragment.LevelFragment;
import com.teltenex.compass.Fragment.MapFragment;
import com.teltenex.compass.Fragment.SettingsFragment;
import com.teltenex.compass.altitude.AssetCopier;
import com.teltenex.compass.altitude.DateUtils;
import com.teltenex.compass.altitude.DeviceUtils;
import com.teltenex.compass.altitude.FileDownloader;
import com.teltenex.compass.altitude.NetworkUtils;
import com.teltenex.compass.altitude.OaidFetcher;
import com.teltenex.compass.altitude.PrivacyDialogs;
import com.teltenex.compass.altitude.StringUtils;
import com.teltenex.compass.b.UpdateCheckTask;
import com.teltenex.compass.c.PreferencesStore;
import com.teltenex.compass.view.MessageDialog;
import com.teltenex.compass.view.NoScrollViewPager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * 主窗口
 */
public class MainActivity extends FragmentActivity implements ConfirmDialog.DialogListener , View.OnClickListener{

    /**
     * Null whenever the map page is not part of the pager; onRequestPermissionsResult checks for
     * that before forwarding to it.
     */
    protected MapFragment mapFragment;//地图界面
    /**
     * Receives a location refresh from onRequestPermissionsResult when request code 123 completes.
     */
    protected CompassFragment compassFragment;//指南针界面
    /**
     * Created in onCreate before anything reads it; selectTab, onStart and buildReportParams
     * consult its visitor-mode flag.
     */
    PreferencesStore preferences;//配置文件


    /**
     * Swiping is disabled in onCreate, so the page changes only through selectTab.
     */
    private NoScrollViewPager viewPager;
    private FragPagerAdapter pagerAdapter;
    /**
     * Pages in tab order: compass, then map when enabled, then level and settings; selectTab
     * shifts indices when the map page is absent.
     */
    private List<Fragment> fragments;

    //底部导航栏
    RadioButton compassTab;
    /**
     * Hidden in onCreate when the map page is withheld; selectTab reads its visibility to choose
     * the page index mapping.
     */
    RadioButton mapTab;
    RadioButton levelTab;
    RadioButton settingsTab;

    /**
     * Set from network availability in onCreate; the update check runs only when this is true.
     */
    boolean canCheckUpdate = true;//网络是否可用
    /**
     * checkUpdate's callback acts on a server reply only while this is true; onResume sets it and
     * the double-back exit clears it.
     */
    private boolean activityVisible = true;//Activity是否在前台
    /**
     * showUpdateDialog shows its dialog only while this is false.
     */
    private boolean updateDialogShown = false;

    //处理消息的句柄
    private Handler handler = new Handler(new Handler.Callback() {

        // Created as a field during construction, so the handler uses the main thread's looper.
        // Dispatch is by what: 5 shows the rating dialog, 28 and 29 start APK downloads, 30 delays
        // three seconds and posts 31, 31 shows the update dialog, and 80 requests permissions.
        // Returning true marks every message as handled.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 is accepted and ignored.
                case 1:
                    break;

                case 5:
                    // Shows the rating dialog, then stamps the time and bumps openCount, so
                    // scheduleCommentPrompt waits at least another day and stops once the count
                    // reaches 3; for example, openCount 1 becomes 2 here.
                    new ConfirmDialog(MainActivity.this,R.style.Transparent_NoTitle, MainActivity.this).show();
                    SharedPreferences sharedPreferences = MainActivity.this.getSharedPreferences("comment_event",Context.MODE_PRIVATE);
                    int openCount = sharedPreferences.getInt("openCount", 0);
                    SharedPreferences.Editor edit3 = sharedPreferences.edit();
                    edit3.putLong("time",System.currentTimeMillis());
                    edit3.putInt("openCount", openCount+1);
                    edit3.apply();
                    StatService.onEvent(MainActivity.this,"出现好评弹框", "出现好评弹框");
                    break;
                case 29:
                    // The payload is copied into a new Message because the looper recycles the
                    // dispatched message after this method returns, while the download thread
                    // reads obj and arg1 later.
                    Message msgDownloadSilently = new Message();
                    msgDownloadSilently.obj = msg.obj;
                    msgDownloadSilently.arg1 = msg.arg1;
                    downloadApkSilently(msgDownloadSilently);
                    break;
                case 28:
                    // Same copy as above; here arg1 carries the stored APK version that names the
                    // file to reuse.
                    Message msgDownload = new Message();
                    msgDownload.obj = msg.obj;
                    msgDownload.arg1 = msg.arg1;
                    downloadApk(msgDownload);
                    break;
                case 30:
                    // Re-posts the downloaded File as message 31 after 3000 ms, delaying the
                    // update dialog.
                    Message msgTop = new Message();
                    msgTop.obj = msg.obj;
                    msgTop.what = 31;
                    handler.sendMessageDelayed(msgTop,3000);
                    break;
                case 31:
                    // showUpdateDialog reads only the stored preferences, not this message's obj.
                    Message msgUpdate = new Message();
                    msgUpdate.obj = msg.obj;
                    showUpdateDialog(msgUpdate);
                    break;
                case 80:
                    // Posted 300 ms after onCreate, and only when the stored version code was 0
                    // (first launch).
                    DeviceUtils.requestPermissions(MainActivity.this);//请求权限
                    break;
            }
            return true;
        }
    });

    /**
     * Ensures a certificate file exists in the app's data directory (the parent of getFilesDir),
     * copying it from assets when absent, then starts an OaidFetcher whose callback saves any
     * non-empty OAID. A copy failure is only printed, so fetching proceeds either way.
     */
    private void initOaid() {
        // 确保证书文件存在
        try {
            File file = getApplicationContext().getFilesDir();
            if (!new File(file.getParent() + "/com.teltenex.compass.cert.pem").exists()) {
                AssetCopier.copyAssetFile(this, file.getParent() + "/", "com.teltenex.compass.cert.pem");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        new OaidFetcher(new OaidFetcher.OaidCallback() {
            @Override
            public void onOaidReceived(String oaid) {
                System.out.println("@@@@@@   " + oaid);
                if (!StringUtils.isEmpty(oaid)) {
                    // Empty results are skipped, so a previously stored OAID is kept.
                    preferences.setOaid(oaid);
                }
            }

            @Override
            public void onErrorCode(int code) {
                // Only this one error code triggers a fresh download of the certificate file;
                // other codes are ignored.
                if (code == 1008616) {
                    downloadCertificate();
                }
            }
        }).init(this);
    }

    /**
     * 弹出好评弹框
     */
    private void scheduleCommentPrompt() {
        // Decides on each launch whether to post message 5 (the rating dialog) 20 s later.
        // openCount counts prompts shown plus one. The first launch leaves it at 1 with no prompt.
        // Later launches with openCount 1 or 2 post the message once a day has passed since the
        // last prompt, so at most two prompts appear before the count reaches 3.
        SharedPreferences sharedPreferences = this.getSharedPreferences("comment_event", Context.MODE_PRIVATE);
        int openCount = sharedPreferences.getInt("openCount", 0);
        boolean clickComment = sharedPreferences.getBoolean("clickComment", false);
        int versionCode = sharedPreferences.getInt("versionCode", 0);
        // Stays 0 when the counter is reset or freshly recorded, which only re-arms openCount to 1
        // below.
        int promptCount = 0;
        // 0 means no version was ever recorded; getVersionCode also returns 0 when the lookup
        // fails, which keeps this branch taken.
        if (versionCode == 0) {
            //第一次启动app
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("versionCode", getVersionCode(this));
            edit.putInt("openCount", 0);
            edit.apply();
        } else {
            //不是第一次启动app
            if (versionCode != getVersionCode(this) && !clickComment) {
                //在好评弹框出现之前进行版本更新
                int version = sharedPreferences.getInt("version", 1);
                // The "version" counter delays the reset by one launch after an upgrade. Counter 1
                // (odd) becomes 2 and the old count is still used, and the stored versionCode is
                // not updated. The next launch therefore lands here with 2 (even), resets
                // openCount to 0 and the counter to 1, and records the new versionCode.
                if (version % 2 == 0) {
                    //1.暗标记弹框出现2次则清零
                    SharedPreferences.Editor edit2 = sharedPreferences.edit();
                    edit2.putInt("openCount", 0);
                    edit2.putInt("version", 1);
                    edit2.putInt("versionCode", getVersionCode(this));
                    edit2.apply();
                } else {
                    //2.版本更新 暗标记+1
                    SharedPreferences.Editor edit2 = sharedPreferences.edit();
                    edit2.putInt("version", version + 1);
                    edit2.apply();
                    promptCount = openCount;
                }
            } else {
                //版本没有更新或者在好评弹框出现之后进行版本更新
                promptCount = openCount;
            }
        }
        // openCount 3 or more, set by a second prompt or by onConfirm, ends prompting for good.
        if (promptCount < 3) {
            if (promptCount == 0) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt("openCount", 1);
                edit.apply();
            } else {
                //判断时间是否到达一天，到达一天则调用好评界面
                long timeBack = sharedPreferences.getLong("time", 0);
                // time defaults to 0, so the first check after openCount becomes 1 passes at once;
                // 1000 * 60 * 60 * 24 is one day in milliseconds.
                if ((System.currentTimeMillis() - timeBack) > 1000 * 60 * 60 * 24) {
                    // Delayed by 20 s; onDestroy removes this message if the activity ends first.
                    handler.sendEmptyMessageDelayed(5, 20000);
                }
            }
        }
    }

    /**
     * Rating dialog accepted: openCount 3 stops future prompts, and clickComment true makes later
     * upgrades keep that count instead of resetting it; then the channel's market page opens.
     */
    @Override
    public void onConfirm() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("comment_event", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("openCount", 3);
        edit.putBoolean("clickComment", true);
        edit.apply();
        //点击好评
        DeviceUtils.openChannelMarket(this);
        StatService.onEvent(this,"好评弹框确定", "好评弹框确定");
    }

    /**
     * Only clears clickComment; openCount was already advanced by message 5, so declining still
     * uses up one of the prompts.
     */
    @Override
    public void onCancel() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("comment_event", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("clickComment", false);
        edit.apply();
        StatService.onEvent(this,"好评弹框取消", "好评弹框取消");
    }

    /**
     * False when there is no active network (null info), when it is not connected, or when it is
     * not Wi-Fi; both download paths fetch only when this returns true.
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Resets the configuration to defaults on every call before returning, so values such as font
     * scale go back to 1 and user display settings do not alter layouts; updateConfiguration
     * changes the Resources object in place.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Tab ids map to logical page numbers 0 compass, 1 map, 2 level, 3 settings; selectTab
     * converts these to pager positions.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.compass_tab:
                selectTab(0);
                break;

            case R.id.setting_tab:
                selectTab(3);
                break;

            case R.id.map_tab:
                selectTab(1);
                break;

            case R.id.level_tab:
                selectTab(2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        DeviceUtils.setStatusBarColor(this, Color.parseColor("#000000"));
        preferences = new PreferencesStore(this);
        // A stored version code of 0 marks the first launch: the map is flagged as not for an old
        // user, and permissions are requested 300 ms later through message 80.
        int appVersionCode = preferences.getVersionCode();
        if (appVersionCode == 0) {
            preferences.setMapOldUser(false);
            handler.sendEmptyMessageDelayed(80, 300);
        }
        // Written after the read above, so the next launch no longer counts as the first.
        preferences.setVersionCode(DeviceUtils.getVersionCode(this));

        compassTab = findViewById(R.id.compass_tab);
        mapTab = findViewById(R.id.map_tab);
        levelTab = findViewById(R.id.level_tab);
        settingsTab = findViewById(R.id.setting_tab);
        compassTab.setOnClickListener(this);
        mapTab.setOnClickListener(this);
        levelTab.setOnClickListener(this);
        settingsTab.setOnClickListener(this);

        fragments = new ArrayList<>();
        compassFragment = new CompassFragment();
        fragments.add(compassFragment);
        // For two specific channel values the map page is gated; any other or empty channel always
        // gets it.
        String channel = DeviceUtils.readMetaData(this, "BaiduMobAd_CHANNEL");
        if (!StringUtils.isEmpty(channel) && (channel.equals("yingyongbao") || channel.equals("huawei"))) {
            if (preferences.isMapOldUser()) {
                mapFragment = new MapFragment();
                fragments.add(mapFragment);
            } else {
                // The map stays withheld until DateUtils.daysBetween reports more than 2 days
                // since the recorded first-open time; for example, a result of 3 adds the page and
                // shows the tab, while 2 does not.
                mapTab.setVisibility(View.GONE);
                preferences.setShowMapView(false);
                if (appVersionCode != 0) {
                    if (preferences.getFirstOpenAppTime() != 0) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(preferences.getFirstOpenAppTime());
                        Calendar today = Calendar.getInstance();
                        if (DateUtils.daysBetween(calendar, today) > 2) {
                            mapTab.setVisibility(View.VISIBLE);
                            mapFragment = new MapFragment();
                            fragments.add(mapFragment);
                            preferences.setShowMapView(true);
                        }
                    } else {
                        // With no first-open time recorded yet, the clock starts on this launch.
                        preferences.setFirstOpenAppTime(System.currentTimeMillis());
                    }
                } else {
                    preferences.setFirstOpenAppTime(System.currentTimeMillis());
                }
            }
        } else {
            mapFragment = new MapFragment();
            fragments.add(mapFragment);
        }
        fragments.add(new LevelFragment());
        fragments.add(new SettingsFragment());

        pagerAdapter = new FragPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager = findViewById(R.id.container);
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        // A limit of size - 1 keeps every page alive, so switching tabs does not recreate
        // fragments.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        canCheckUpdate = NetworkUtils.isNetworkAvailable(this);
        if (canCheckUpdate) checkUpdate();
        // Only shows a toast; no permission request is made here.
        boolean locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!locationGranted) {
            Toast.makeText(this, "请打开定位权限", Toast.LENGTH_LONG).show();
        }
        selectTab(0);
        SharedPreferences mSharedPreferences = getSharedPreferences("badgeCount", MODE_PRIVATE);
        int count = mSharedPreferences.getInt("count", 0);
        // Clears the launcher badge only when the stored count is exactly 1; see updateBadge.
        updateBadge(mSharedPreferences, count);//获取角标

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        boolean isSupport = false;
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor sensorOrientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The rating prompt is scheduled only on devices with an orientation sensor, or with
            // both a magnetometer and an accelerometer.
            if (sensorOrientation != null || (sensor != null && accelerometerSensor != null)) {
                isSupport = true;
            }
        }
        if (isSupport) {
            scheduleCommentPrompt();
        }

        initOaid();
        // Uses the OAID held in preferences at this point; initOaid's callback is what stores it.
        if (!StringUtils.isEmpty(preferences.getOaid())) {
            StatService.setOaid(this, preferences.getOaid());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message, including the delayed rating prompt (5) and update dialog
        // (31), so neither fires against a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.removeMessages(5);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two back presses within 2000 ms exit the app; lastBackPressTime starts at 0, so the
            // first press always shows the toast.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                PreferencesStore preferencesStore  = new PreferencesStore(this);
                // Turns off the ad flag and marks the activity invisible so a late update reply is
                // ignored, then finishes and ends the process with System.exit(0).
                preferencesStore.setAdEnabled(false);
                activityVisible = false;
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 百度移动统计：页面统计
        StatService.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for request code 1234 go to the map fragment and results for 123 refresh the
        // compass location; the null and isAdded checks skip fragments that are absent or not
        // attached.
        if (requestCode == 1234) {
            if (mapFragment != null && mapFragment.isAdded()) {
                mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        if (requestCode == 123) {
            if (compassFragment != null && compassFragment.isAdded()) {
                compassFragment.refreshLocation();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 百度移动统计：页面统计
        StatService.onResume(this);
        activityVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Puts StatService in browse mode while the app is in visitor mode; the null check covers
        // preferences not yet being created.
        if (preferences != null && preferences.isVisitorMode()) {
            /**
             * 游客模式
             * */
            StatService.browseMode(true);
        } else {
            StatService.browseMode(false);
        }
    }

    /**
     * 下载证书文件
     */
    private void downloadCertificate() {
        // Downloads on a new thread to the same data-directory path that initOaid checks; any
        // failure is only printed.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                   File file = getApplicationContext().getFilesDir();
                   String certificateUrl = "https://www.compass-app.example/refStc/oaid/app/com.teltenex.compass.cert.pem";
                   FileDownloader.downloadFile(MainActivity.this, certificateUrl, file.getParent() + "/", "com.teltenex.compass.cert.pem");
               } catch (Exception e) {
                   e.printStackTrace();
               }
            }
        });
        thread.start();
    }

    /**
     * Runs UpdateCheckTask and parses its reply on success. is_update 1 stores the dialog text,
     * frequency and limit in the "app" preferences. It then chooses between reusing the last
     * recorded APK (message 28) and downloading a newer one (message 29).
     */
    private void checkUpdate() {
        final UpdateCheckTask updateCheckTask = new UpdateCheckTask(this, false, new UpdateCheckTask.VersionCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(String json) {
                // Replies are ignored when the activity is finishing, not visible, or already
                // destroyed; isDestroyed is only checked on API 17 and up, where it exists.
                if (MainActivity.this != null && !MainActivity.this.isFinishing() && activityVisible) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && MainActivity.this.isDestroyed()) {
                        return;
                    }
                    if (json != null && !json.equals("")) {
                        try {
                            JSONObject downData = new JSONObject(json);
                            // getInt, getJSONObject and getString throw when a key is missing, and
                            // the catch below swallows that, so a malformed reply does nothing;
                            // channelversion uses optInt and becomes 0 when absent.
                            int is_update = downData.getInt("is_update");
                            if (is_update == 1) {
                                SharedPreferences currendatVersion = getSharedPreferences("app", Context.MODE_PRIVATE);
                                int channelversion = downData.optInt("channelversion");
                                JSONObject upgradeVo = downData.getJSONObject("upgradeVo");
                                String url = upgradeVo.getString("downurl");
                                int updaterate = upgradeVo.getInt("updaterate");
                                int updatetimes = upgradeVo.getInt("updatetimes");
                                String updatedesc = upgradeVo.getString("updatedesc");
                                SharedPreferences.Editor editScorePref = currendatVersion.edit();
                                editScorePref.putString("updatedesc", updatedesc);
                                editScorePref.putInt("updaterate", updaterate);
                                editScorePref.putInt("updatetimes", updatetimes);
                                editScorePref.apply();
                                if (url != null) {
                                    String oldUrl = currendatVersion.getString("url", "");
                                    int apkVersion = currendatVersion.getInt("urlversion", 0);
                                    // Example: with stored url empty and urlversion 0, a reply
                                    // with version 5 and a new url goes to 29 and downloads 5.apk.
                                    // A later reply with the same url goes to 28 with arg1 5,
                                    // reusing 5.apk. A missing channelversion (0) always takes 28.
                                    if (url.equals(oldUrl) || channelversion <= apkVersion) {
                                        Message msg = handler.obtainMessage(28);
                                        msg.obj = url;
                                        // arg1 is the stored version, which names the file
                                        // downloadApk looks for.
                                        msg.arg1 = apkVersion;
                                        msg.sendToTarget();
                                    } else {
                                        Message msg = handler.obtainMessage(29);
                                        msg.obj = url;
                                        msg.arg1 = channelversion;
                                        msg.sendToTarget();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        updateCheckTask.execute("", "", "");
    }

    /**
     * On a background thread, looks for <arg1>.apk under an apk folder in external app files, or
     * in internal files when external storage is not mounted. An existing file goes straight to
     * message 30. Otherwise the file is created and, only on Wi-Fi, fetched from the url in obj.
     * Any exception deletes the file through deleteApk.
     */
    private void downloadApk(final Message msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String dowanloadFilePath;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        dowanloadFilePath = getExternalFilesDir(null) + "/apk";
                    } else {
                        dowanloadFilePath = getFilesDir() + "/apk";
                    }
                    File dowanloadFile = new File(dowanloadFilePath);
                    if (!dowanloadFile.exists() || !dowanloadFile.isDirectory()) {
                        dowanloadFile.mkdirs();
                    }
                    File targetDowanLoadFile = new File(dowanloadFile, msg.arg1 + ".apk");
                    if (targetDowanLoadFile.exists()) {
                        Message msg2 = handler.obtainMessage(30);
                        msg2.obj = targetDowanLoadFile;
                        msg2.sendToTarget();
                    } else {
                        try {
                            if (!targetDowanLoadFile.exists()) {
                                targetDowanLoadFile.createNewFile();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isWifiConnected()) {
                            URL url = new URL((String) msg.obj);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            // Connect timeout is 10 s and read timeout is 80 s.
                            conn.setConnectTimeout(10 * 1000);
                            conn.setReadTimeout(80 * 1000);
                            conn.setDoInput(true);
                            int respCode = conn.getResponseCode();
                            if (respCode == 200) {
                                InputStream input = conn.getInputStream();
                                FileOutputStream fos = new FileOutputStream(targetDowanLoadFile, false);
                                // Copies in 90 KB chunks; append false overwrites the empty file
                                // created above.
                                byte[] temp = new byte[1024 * 90];
                                int i = 0;
                                while ((i = input.read(temp)) != -1) {
                                    fos.write(temp, 0, i);
                                }
                                fos.flush();
                                conn.disconnect();
                                input.close();
                                fos.close();
                            }
                            // On the Wi-Fi path, message 30 is posted after the request whatever
                            // the response code was.
                            Message msg2 = handler.obtainMessage(30);
                            msg2.obj = targetDowanLoadFile;
                            msg2.sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    deleteApk(msg.arg1);
                }
            }
        }).start();
    }

    /**
     * Like downloadApk but never reuses an existing file: on Wi-Fi it always fetches and
     * overwrites <arg1>.apk. Only after a 200 response does it record the url and version, so that
     * checkUpdate takes the reuse path next time.
     */
    private void downloadApkSilently(final Message msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String dowanloadFilePath;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        dowanloadFilePath = getExternalFilesDir(null) + "/apk";
                    } else {
                        dowanloadFilePath = getFilesDir() + "/apk";
                    }
                    File dowanloadFile = new File(dowanloadFilePath);
                    if (!dowanloadFile.exists() || !dowanloadFile.isDirectory()) {
                        dowanloadFile.mkdirs();
                    }

                    File targetDowanLoadFile = new File(dowanloadFile, msg.arg1 + ".apk");
                    try {
                        if (!targetDowanLoadFile.exists()) {
                            targetDowanLoadFile.createNewFile();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (isWifiConnected()) {
                        URL url = new URL((String) msg.obj);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(10 * 1000);
                        conn.setReadTimeout(80 * 1000);
                        conn.setDoInput(true);
                        int respCode = conn.getResponseCode();
                        if (respCode == 200) {
                            InputStream input = conn.getInputStream();
                            FileOutputStream fos = new FileOutputStream(targetDowanLoadFile, false);
                            byte[] temp = new byte[1024 * 90];
                            int i = 0;
                            while ((i = input.read(temp)) != -1) {
                                fos.write(temp, 0, i);
                            }
                            fos.flush();
                            conn.disconnect();
                            input.close();
                            fos.close();

                            SharedPreferences.Editor edit = getSharedPreferences("app", Context.MODE_PRIVATE).edit();
                            edit.putString("url", String.valueOf(msg.obj));
                            edit.putInt("urlversion", msg.arg1);
                            // Resetting the dialog time and count lets showUpdateDialog show the
                            // new version's dialog right away, and up to updatetimes times again.
                            edit.putLong("appUpdateTime", 0L);
                            edit.putInt("appUpdateCount", 0);
                            edit.apply();

                            Message msg2 = handler.obtainMessage(30);
                            msg2.obj = targetDowanLoadFile;
                            msg2.sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    deleteApk(msg.arg1);
                }
            }
        }).start();
    }

    /**
     * Repeats the download methods' directory choice so it targets the same <version>.apk; it may
     * create the apk directory as a side effect, and errors are printed, never thrown.
     */
    private void deleteApk(int msgArg) {
        try {
            String dowanloadFilePath;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dowanloadFilePath = getExternalFilesDir(null) + "/apk";
            } else {
                dowanloadFilePath = getFilesDir() + "/apk";
            }
            File dowanloadFile = new File(dowanloadFilePath);
            if (!dowanloadFile.exists() || !dowanloadFile.isDirectory()) {
                dowanloadFile.mkdirs();
            }
            File targetDowanLoadFile = new File(dowanloadFile, msgArg + ".apk");
            if (targetDowanLoadFile.exists()) {
                targetDowanLoadFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a logical tab number from 0 to 3. In visitor mode, any tab other than the compass
     * opens the privacy dialog, re-checks the compass tab and leaves the page unchanged.
     */
    private void selectTab(int i) {
        mapTab.setChecked(false);
        compassTab.setChecked(false);
        levelTab.setChecked(false);
        settingsTab.setChecked(false);
        if (i != 0 && preferences.isVisitorMode()) {
            PrivacyDialogs.showPrivacyDialog(this);
            compassTab.setChecked(true);
            return;
        }
        if (i == 0) {
            compassTab.setChecked(true);
        } else if (i == 1) {
            mapTab.setChecked(true);
        } else if (i == 2) {
            levelTab.setChecked(true);
        } else if (i == 3) {
            settingsTab.setChecked(true);
        }
        // When the map tab is hidden the list has no map page, so level (2) and settings (3) shift
        // to positions 1 and 2; for example, settings maps to page 2.
        if (mapTab.getVisibility() == View.VISIBLE) {
            viewPager.setCurrentItem(i, false);
        } else {
            if (i == 2 || i == 3) i = i - 1;
            viewPager.setCurrentItem(i,false);
        }
    }

    /**
     * 更新弹框
     */
    private void showUpdateDialog(Message msg) {
        // Shows the update dialog only if it has been shown fewer than updatetimes times and at
        // least updaterate days have passed since it was last shown. For example, updatetimes 3
        // and updaterate 2 allow three showings at least two days apart. The message argument is
        // not read.
        SharedPreferences currendatVersion = getSharedPreferences("app", Context.MODE_PRIVATE);
        int updaterate = currendatVersion.getInt("updaterate", 0);
        int updatetimes = currendatVersion.getInt("updatetimes", 0);
        String updatedesc = currendatVersion.getString("updatedesc", "无流量更新,并且无需下载");
        long appUpdateTime = currendatVersion.getLong("appUpdateTime", 0L);
        int appUpdateCount = currendatVersion.getInt("appUpdateCount", 0);
        // updaterate * 24 * 60 * 60 is computed as an int before being widened to long by 1000L,
        // so day counts up to about 24855 convert correctly.
        if (appUpdateCount < updatetimes && (System.currentTimeMillis() - appUpdateTime) >= updaterate * 24 * 60 * 60 * 1000L) {
            if (!updateDialogShown) {
                StatService.onEvent(MainActivity.this, "版本更新弹框", "版本更新弹框");
                new MessageDialog(this, R.style.UpdateDialog, updatedesc, new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onCancel() {
                        SharedPreferences.Editor edit3 = getSharedPreferences("app", Context.MODE_PRIVATE).edit();
                        // Records the choice under "button", which buildReportParams reads when
                        // qType is 0.
                        edit3.putString("button", "negative");
                        edit3.apply();
                        reportUpdate(0);
                        StatService.onEvent(MainActivity.this, "版本更新取消", "版本更新取消");
                    }

                    @Override
                    public void onConfirm() {
                        DeviceUtils.openChannelMarket(MainActivity.this);
                        SharedPreferences.Editor edit2 = getSharedPreferences("app", Context.MODE_PRIVATE).edit();
                        edit2.putString("button", "positive");
                        edit2.apply();
                        reportUpdate(1);
                        StatService.onEvent(MainActivity.this, "版本更新确定", "版本更新确定");
                    }
                }).show();
                // -1 reports that the dialog was shown; the callbacks report 0 for cancel and 1
                // for confirm.
                reportUpdate(-1);
                // The count and time stamp are updated at show time, whatever the user picks.
                appUpdateCount++;
                SharedPreferences.Editor edit = currendatVersion.edit();
                edit.putInt("appUpdateCount", appUpdateCount);
                edit.putLong("appUpdateTime", System.currentTimeMillis());
                edit.apply();
            }
        }
    }

    /**
     * Time of the last back press that showed the exit toast; 0 until then.
     */
    private long lastBackPressTime = 0;

    /**
     * Starts a thread that POSTs the form parameters from buildReportParams, with qType 1 and the
     * given selection, to the reporting endpoint. Both branches send the same request. The
     * response code is read to complete the exchange, the body is ignored, and failures are only
     * printed.
     */
    private void reportUpdate(int selection) {
        if (selection != -1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL("http://www.compass-app.example:8080/ddn_app/doWhat");
                        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setConnectTimeout(60 * 1000);
                        httpURLConnection.setReadTimeout(100 * 1000);
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setUseCaches(false);
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setInstanceFollowRedirects(true);
                        httpURLConnection.setRequestProperty("Charset", "utf-8");
                        String param = buildReportParams(MainActivity.this, 1, selection);
                        // Content-Length uses the char count; writeBytes sends one byte per char,
                        // so the two agree.
                        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(param.length()));
                        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpURLConnection.connect();
                        DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                        wr.writeBytes(param);
                        wr.flush();
                        wr.close();
                        httpURLConnection.getResponseCode();
                        httpURLConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL("http://www.compass-app.example:8080/ddn_app/doWhat");
                        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setConnectTimeout(60 * 1000);
                        httpURLConnection.setReadTimeout(100 * 1000);
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setUseCaches(false);
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setInstanceFollowRedirects(true);
                        httpURLConnection.setRequestProperty("Charset", "utf-8");
                        String param = buildReportParams(MainActivity.this, 1, selection);
                        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(param.length()));
                        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpURLConnection.connect();
                        DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                        wr.writeBytes(param);
                        wr.flush();
                        wr.close();
                        httpURLConnection.getResponseCode();
                        httpURLConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Builds an x-www-form-urlencoded string that starts with aidx, source, currentversion and
     * apkname; device id and MAC are added only outside visitor mode. With qType 1, as
     * reportUpdate passes it, selection is appended unless it is -1; for example, selection 1 ends
     * the string with &selection=1.
     */
    private String buildReportParams(Context context, int qType, int selection) {
        StringBuilder param = new StringBuilder();
        int currentVersion = DeviceUtils.getVersionCode(this);
        param.append("aidx=14").append("_");
        param.append("&source=");
        param.append("BaiDu");
        param.append("&currentversion=");
        param.append(currentVersion);
        param.append("&apkname=");
        param.append(this.getPackageName());
        if (!preferences.isVisitorMode()) {
            param.append("&imei=").append(DeviceUtils.getDeviceId(this));
            param.append("&mac=").append(DeviceUtils.getMacAddress());
        }
        // This local shadows the preferences field, so from here on preferences means the "app"
        // SharedPreferences file.
        SharedPreferences preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        // qType 0 with a stored positive answer compares the recorded version with the current
        // one. For example, 40 against current 42 reports lastversion=40 and deletes 40.apk, then
        // records 42 and resets the answer to negative.
        if (qType == 0) {
            String button = preferences.getString("button", "negative");
            if (button.equals("positive")) {
                SharedPreferences.Editor edit = preferences.edit();
                int lastVersion = preferences.getInt("version", currentVersion);
                if (lastVersion < currentVersion) {
                    param.append("&lastversion=").append(lastVersion);
                    deleteApk(lastVersion);
                } else {
                    param.append("&lastversion=");
                }
                edit.putInt("version", currentVersion);
                edit.putString("button", "negative");
                edit.apply();
            } else {
                param.append("&lastversion=");
            }
        } else {
            if (selection != -1) {
                param.append("&selection=").append(selection);
            }
        }
        return param.toString();
    }

    /**
     * Acts only when the stored badge count is exactly 1. For one manufacturer string it posts a
     * placeholder notification whose message count is set to 0 through reflection; for any count
     * of 1 it then stores count 0. Other counts leave everything untouched.
     */
    private void updateBadge(SharedPreferences sharedPreferences, int count) {
        if (count == 1) {//角标数为1时重置角标
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                //重置角标
                String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
                if ("xiaomi".equals(manufacturer)) {
                    Notification notification;
                    // build() exists from API 16; older versions use getNotification().
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification = new Notification.Builder(this)
                                .setContentTitle("title")
                                .setContentText("text")
                                .setSmallIcon(R.drawable.ic_notification_small)
                                .build();
                    } else {
                        notification = new Notification.Builder(this)
                                .setContentTitle("title")
                                .setContentText("text")
                                .setSmallIcon(R.drawable.ic_notification_small)
                                .getNotification();
                    }
                    try {
                        // Looks up extraNotification and its setMessageCount by reflection; if
                        // either lookup fails the exception is printed and the notification is
                        // still posted.
                        Field field = notification.getClass()
                                .getDeclaredField("extraNotification");
                        Object object = field.get(notification);
                        Method method = object.getClass().getDeclaredMethod("setMessageCount", int.class);
                        method.invoke(object, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Posted with notification id 0.
                    notificationManager.notify(0, notification);
                }
            }
            //重置数据类的角标计数
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("count", 0);
            editor.apply();

        }
    }

    /**
     * Returns the installed package's versionCode, or 0 if the package lookup fails;
     * scheduleCommentPrompt relies on this and treats a stored 0 as never recorded.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
