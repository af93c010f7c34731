// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; turns map points into points of the map view.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng point) {
        LatLngBounds bound = map.getMapStatus().bound;
        double x = (point.longitude - bound.southwest.longitude) / (bound.northeast.longitude - bound.southwest.longitude) * map.width;
        double y = (bound.northeast.latitude - point.latitude) / (bound.northeast.latitude - bound.southwest.latitude) * map.height;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}
