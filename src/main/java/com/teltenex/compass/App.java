package com.teltenex.compass;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * The application: keeps the instance and the device values that the helpers cache.
 */
public class App extends Application {

    private static App instance;

    public static String deviceId;
    public static String androidId;
    public static String macAddress;
    public static List<PackageInfo> installedPackages;

    /**
     * Permissions asked for on the first start: 1 fine location, 2 phone state, 4 storage,
     * 8 camera, 16 audio.
     */
    public static int permissionFlags = 5;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
