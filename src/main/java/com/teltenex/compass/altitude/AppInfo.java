/*
 * Static shortcuts that read the channel meta-data value, the version code and the version name
 * through DeviceUtils, using the application context held by App.
 */
package com.teltenex.compass.altitude;

import com.teltenex.compass.App;

public class AppInfo {

    public static String getChannel() {
        return DeviceUtils.readMetaData(App.getContext(), "BaiduMobAd_CHANNEL");
    }

    public static int getVersionCode() {
        return DeviceUtils.getVersionCode(App.getContext());
    }

    public static String getVersionName() {
        return DeviceUtils.getVersionName(App.getContext());
    }
}
