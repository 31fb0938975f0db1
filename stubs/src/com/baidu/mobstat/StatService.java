// Stand-in for Baidu's statistics SDK (com.baidu.mobstat), which no registry serves. Analytics
// are not rebuilt: each call is written to the log under the tag StatService.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

    private static final String TAG = "StatService";

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " " + label);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        Log.d(TAG, "onEventStart " + eventId + " " + label);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        Log.d(TAG, "onEventEnd " + eventId + " " + label);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void browseMode(boolean browseMode) {
        Log.d(TAG, "browseMode " + browseMode);
    }

    public static void setOaid(Context context, String oaid) {
        Log.d(TAG, "setOaid " + oaid);
    }
}
