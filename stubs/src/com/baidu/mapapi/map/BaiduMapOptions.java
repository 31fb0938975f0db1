// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: see map/MapView.
package com.baidu.mapapi.map;

import android.graphics.Point;

public class BaiduMapOptions {

    MapStatus mapStatus;

    public BaiduMapOptions mapStatus(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
        return this;
    }

    /**
     * The position is ignored here; the SDK moves its zoom controls there.
     */
    public BaiduMapOptions zoomControlsPosition(Point position) {
        return this;
    }
}
