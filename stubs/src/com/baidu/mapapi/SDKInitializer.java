// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: see map/MapView.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /**
     * Empty here; Baidu's sets up the map SDK.
     */
    public static void initialize(Context context) {
    }

    public static void setCoordType(CoordType coordType) {
    }
}
