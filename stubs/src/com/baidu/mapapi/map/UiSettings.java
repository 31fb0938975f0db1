// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: see map/MapView.
package com.baidu.mapapi.map;

public class UiSettings {

    /**
     * Does nothing here; the SDK shows or hides its compass.
     */
    public void setCompassEnabled(boolean enabled) {
    }
}
