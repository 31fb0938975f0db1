/*
 * Reports whether an active network exists and is marked available. A missing ConnectivityManager
 * or no active network both count as offline. The lint warning is suppressed because the call
 * requires ACCESS_NETWORK_STATE.
 */
package com.teltenex.compass.altitude;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    @SuppressLint("MissingPermission")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            //如果为空，则认为没有网络
            return false;
        } else {
            //获取NetworkInfo对象
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            //网络可用则返回true，不可用则返回false
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }
}
