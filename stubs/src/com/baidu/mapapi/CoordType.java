// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: see map/MapView.
package com.baidu.mapapi;

public enum CoordType {
    /**
     * Baidu's enum also has GCJ02.
     */
    BD09LL
}
