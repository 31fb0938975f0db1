/*
 * Static helpers used across the app for window styling, runtime permissions, screen and sensor
 * queries, device identifiers, package info and opening an app store page. Several results are
 * cached in static fields of App (deviceId, androidId, macAddress, installedPackages) and then
 * reused for the rest of the process. The store flow runs openChannelMarket, then readMetaData for
 * the channel, then getMarketPackage to map it to a store package. If isPackageInstalled confirms
 * that store, openMarket is pinned to it; otherwise it falls back to openAppMarket. Most lookups
 * swallow exceptions and return a default (0, "", null or false) instead of throwing.
 */
package com.teltenex.compass.altitude;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.teltenex.compass.App;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class DeviceUtils {
    /**
     * 设置状态栏的颜色
     */
    public static void setStatusBarColor(final Activity activity, int color) {
        // On API 21+ the real status bar is recolored. On API 19–20 the bar is made translucent
        // and a colored View of status-bar height is added to the content frame. Below API 19
        // nothing changes.
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These layout flags let content extend behind the status and navigation bars, and
            // LAYOUT_STABLE keeps the insets from shifting when the bars are shown or hidden.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // setStatusBarColor has no effect while FLAG_TRANSLUCENT_STATUS is set, so the
            // translucent flags are cleared before the color is applied.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            // The first child of the content frame gets fitsSystemWindows so it is padded below
            // the bar instead of drawing under it. An empty frame is left untouched.
            ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The fake bar's height comes from getStatusBarHeight. If that lookup fails it returns
            // 0, so the added View is invisible.
            ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);

            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
            //创建假状态栏
            View statusBarView = new View(activity);
            //获取状态栏的高度
            int statusBarHeight = getStatusBarHeight(activity);
            //状态栏高度
            ViewGroup.LayoutParams statusBarParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            statusBarView.setLayoutParams(statusBarParams);
            //状态栏背景色
            statusBarView.setBackgroundColor(color);
            //添加假状态栏
            mContentView.addView(statusBarView);
        }
    }

    /**
     * Turns the bit mask in App.permissionFlags into permission names, keeps only those not yet
     * granted, and requests them with request code 123. The activity's onRequestPermissionsResult
     * receives that code. For example, flags 5 test bits 1, 2, 4, 8 and 16 (i = 0..4); bits 1 and
     * 4 match, giving fine location and external storage.
     */
    public static void requestPermissions(Activity activity) {
        List<String> permissions = new ArrayList<>();
        int code = App.permissionFlags;
        // Only the bit values 1, 2, 4, 8 and 16 map to permissions. Any other set bit adds
        // nothing.
        for (int i = 0; i < code; i++) {
            int k = 1 << i;
            if ((code & k) == k) {
                if (k == 1) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                } else if (k == 2) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                } else if (k == 4) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (k == 8) {
                    permissions.add(Manifest.permission.CAMERA);
                } else if (k == 16) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }
            }
        }
        // Already-granted permissions are filtered out, so when everything is granted no request
        // is made at all.
        List<String> mPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        String[] pStr = new String[mPermissionList.size()];
        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(activity, mPermissionList.toArray(pStr), 123);
        }
    }

    /**
     * Density is the dp-to-pixel scale factor; a value of 3.0 means 1 dp equals 3 px.
     */
    public static float getScreenDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.density;
    }

    /**
     * On API 28 or lower with READ_PHONE_STATE granted, the telephony device id is tried first,
     * and any exception from that is ignored. An empty result, or the value "0", falls back to
     * getAndroidId. The value is cached in App.deviceId, so later calls skip the telephony lookup.
     */
    public static String getDeviceId(Context context) {
        if (StringUtils.isEmpty(App.deviceId) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        App.deviceId = tm.getDeviceId();
                    }
                }
            } catch (Exception e) {

            }
        }
        if (StringUtils.isEmpty(App.deviceId) || App.deviceId.equals("0")) {
            App.deviceId = getAndroidId(context);
        }
        return App.deviceId;
    }

    /**
     * 获取手机屏幕的高
     *
     * @return px
     */
    public static int getScreenHeight(Context context) {
        // A null context yields a fixed 1920 px here and 1080 px in getScreenWidth, instead of
        // throwing.
        if (context == null) {
            return 1920;
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        if (context == null) {
            return 1080;
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Builds a display string, in the same language as the file's comments, reporting presence or
     * absence of six sensors in fixed order: magnetic field, orientation, pressure, accelerometer,
     * gyroscope and gravity. getDefaultSensor returns null when a sensor is absent. Every segment
     * except the last ends with a full-width comma.
     */
    public static String getSensorSupport(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor magneticSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor oristationSensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        Sensor pressureSensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        Sensor accelerometerSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscopeSensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor gravitySensor = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        String s = "";
        if (magneticSensor == null) {
            s += "没有磁场传感器， ";
        } else {
            s += "有磁场传感器， ";
        }
        if (oristationSensor == null) {
            s += "没有方向传感器， ";
        } else {
            s += "有方向传感器， ";
        }
        if (pressureSensor == null) {
            s += "没有压力传感器， ";
        } else {
            s += "有压力传感器， ";
        }
        if (accelerometerSensor == null) {
            s += "没有加速度传感器， ";
        } else {
            s += "有加速度传感器， ";
        }
        if (gyroscopeSensor == null) {
            s += "没有陀螺仪， ";
        } else {
            s += "有陀螺仪， ";
        }
        if (gravitySensor == null) {
            s += "没有重力传感器";
        } else {
            s += "有重力传感器";
        }
        return s;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        java.lang.reflect.Field field = null;
        int x = 0;
        int statusBarHeight = 0;
        // Looks up the resource id of the platform's internal status_bar_height dimension by
        // reflection, then converts that dimension to pixels. Any failure, such as a missing class
        // or field, is printed and 0 is returned.
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // field.get yields the int resource id, which is parsed back from its string form
            // before being passed to getDimensionPixelSize.
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }


    /**
     * Reads versionCode from the package manifest and returns 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void openAppMarket(Context context) {
        if (Build.MANUFACTURER.equals("samsung")) {
            openSamsungStore(context);
        } else {
            try {
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openChannelMarket(Context context) {
        // The channel comes from an application meta-data entry in the manifest. A missing or
        // empty channel goes straight to the generic store intent.
        String channel = readMetaData(context, "BaiduMobAd_CHANNEL");
        if (channel != null && !channel.equals("")) {
            String marketPackage = getMarketPackage(context, channel);
            // Channels without a known store map to "", which matches no installed package, so
            // they also fall back to openAppMarket.
            if (isPackageInstalled(context, marketPackage)) {
                openMarket(context, context.getPackageName(), marketPackage);
            } else {
                openAppMarket(context);
            }
        } else {
            openAppMarket(context);
        }
    }

    private static void openSamsungStore(Context context) {
        Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * 判断指定安装包是否存在
     *
     * @param context     应用上下文
     * @param packageName 应用包名
     * @return true, 安装；false，未安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // The installed-package list is fetched once and cached in App.installedPackages for the
        // life of the process, so apps installed later are not seen. packageName must not be null,
        // because equals is called on it.
        if (context == null) {
            return false;
        }
        if (App.installedPackages == null) {
            App.installedPackages = context.getPackageManager().getInstalledPackages(0);
        }
        if (App.installedPackages != null && App.installedPackages.size() > 0) {
            for (int i = 0; i < App.installedPackages.size(); i++) {
                if (packageName.equals(App.installedPackages.get(i).packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getChannel(Context context) {
        return readMetaData(context, "BaiduMobAd_CHANNEL");
    }

    /**
     * 读取配置文件中对应key为metaKey的一条数据
     */
    public static String readMetaData(Context context, String metaKey) {
        String metaData = null;
        if (null == context || TextUtils.isEmpty(metaKey)) {
            return null;
        }
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            if (null == packageManager) {
                return null;
            }
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != applicationInfo) {
                if (null != applicationInfo.metaData) {
                    metaData = applicationInfo.metaData.getString(metaKey);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * 跳转market
     *
     * @param context 上下文
     * @param pkgName 要跳转应用的包名
     * @param marketPkgName 应用市场的包名
     */
    public static boolean openMarket(Context context, String pkgName, String marketPkgName) {
        // Returns true only if startActivity did not throw. setPackage limits resolution to the
        // given store, so if that store is missing the start fails and false is returned.
        Uri uri = Uri.parse("market://details?id=" + pkgName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (marketPkgName != null) {
            //如果设置了target app，marketPkgName，就加入到intent中。
            intent.setPackage(marketPkgName);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据channelName获取渠道对应的包名
     */
    private static String getMarketPackage(Context context, String channelName) {
        // Channel names with no case, plus the two that share the empty case, return "". Callers
        // then fall back to the generic store. A null channelName would throw in the switch, which
        // is why openChannelMarket checks for null first.
        String packageName = "";
        switch (channelName) {
            case "qihu360":
                packageName = "com.qihoo.appstore";
                break;
            case "baidu":
                packageName = "com.baidu.appsearch";
                break;
            case "yingyongbao":
                packageName = "com.tencent.android.qqdownloader";
                break;
            case "xiaomi":
                packageName = "com.xiaomi.market";
                break;
            case "huawei":
                packageName = "com.huawei.appmarket";
                break;
            case "ChinaUnicom":
            case "googlePlay":
                break;
            case "oppo":
                packageName = "com.oppo.market";
                break;
            case "vivo":
                packageName = "com.bbk.appstore";
                break;
            case "meizu":
                packageName = "com.flyme.meizu.store";
                break;
            default:
                break;
        }
        return packageName;
    }

    public static void finishIfNotApp(Activity activity){
        // Finishes the activity when the running package is not com.teltenex.compass.
        if (!"com.teltenex.compass".equals(activity.getPackageName())) {
            activity.finish();
        }
    }

    /**
     * The value is read once and cached in App.androidId; an empty cached value causes a re-read
     * on the next call.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context mContext) {
        if (StringUtils.isEmpty(App.androidId)) {
            App.androidId = Settings.System.getString(
                    mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return App.androidId;
    }

    /**
     * Tries eth1 then wlan0; the fixed value 02:00:00:00:00:02 is used when neither exists, its
     * address can't be read or reading fails, and the result is cached.
     */
    public static String getMacAddress() {
        if (StringUtils.isEmpty(App.macAddress)) {
            StringBuilder buf = new StringBuilder();
            try {
                NetworkInterface networkinterface = NetworkInterface.getByName("eth1");
                if (networkinterface == null) {
                    networkinterface = NetworkInterface.getByName("wlan0");
                }
                byte[] address = networkinterface == null ? null : networkinterface.getHardwareAddress();
                if (address == null) {
                    App.macAddress = "02:00:00:00:00:02";
                    return App.macAddress;
                }
                // Each byte is written as two uppercase hex digits and a colon; with %X, a
                // negative byte prints as its unsigned value. The trailing colon is then removed,
                // so a 6-byte address becomes a 17-character string.
                for (byte b : address) {
                    buf.append(String.format("%02X:", b));
                }
                // A zero-length address leaves the buffer empty, so "" is cached. Because the
                // cache check treats empty as unset, the next call reads the interface again.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                App.macAddress = buf.toString();
            } catch (SocketException e) {
                e.printStackTrace();
                App.macAddress = "02:00:00:00:00:02";
            }
        }
        return App.macAddress;
    }
}
