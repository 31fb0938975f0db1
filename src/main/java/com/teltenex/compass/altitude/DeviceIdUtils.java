/*
 * Picks one device identifier in order of preference and returns it with a tag naming its source,
 * as {tag, id}. Neither slot is ever null, because the last step always produces a non-empty UUID.
 */
package com.teltenex.compass.altitude;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdUtils {

    @SuppressLint("MissingPermission")
    public static String[] getDeviceId(Context context) {
        // 优先取 imei，其次 androidId，最后用保存的或新生成的 uuid
        String tag = "";
        String id = DeviceUtils.getDeviceId(context);
        if (!StringUtils.isEmpty(id)) {
            // A found imei is also written to the "uuid" key, so a later call that finds neither
            // imei nor androidId reads this stored value back instead of generating a new one.
            SharedPreferences preferences = context.getSharedPreferences("share_imei", Context.MODE_MULTI_PROCESS);
            preferences.edit().putString("uuid", id).apply();
            tag = "imei";
        }

        // An imei of "0" counts as missing, so the tag switches to androidId even though the "0"
        // was already stored above.
        if (StringUtils.isEmpty(id) || id.equals("0")) {
            id = DeviceUtils.getAndroidId(context);
            tag = "androidId";
        }
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("share_imei", Context.MODE_PRIVATE);
            id = prefs.getString("uuid", "");
            if (TextUtils.isEmpty(id)) {
                // The 36-character UUID minus its four dashes leaves 32 hex characters, and
                // storing them means later calls that reach this branch return the same id.
                id = UUID.randomUUID().toString().replaceAll("-", "");
                prefs.edit().putString("uuid", id).apply();
            }
            tag = "uuid";
        }
        return new String[]{tag, id};
    }
}
