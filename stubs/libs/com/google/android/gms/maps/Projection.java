// Stand-in for Google Maps Android API (com.google.android.gms.maps): a map renderer; maps between the screen and the map (Web Mercator, 256-px tiles).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    private double scale() {
        return 256.0 * Math.pow(2, map.getCameraPosition().zoom);
    }

    static double worldX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        LatLng c = map.getCameraPosition().target;
        double x = (worldX(location.longitude) - worldX(c.longitude)) * scale() + map.width / 2.0;
        double y = (worldY(location.latitude) - worldY(c.latitude)) * scale() + map.height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        LatLng c = map.getCameraPosition().target;
        double wx = worldX(c.longitude) + (point.x - map.width / 2.0) / scale();
        double wy = worldY(c.latitude) + (point.y - map.height / 2.0) / scale();
        double lng = wx * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * wy;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(map.width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, map.height));
        LatLng nearRight = fromScreenLocation(new Point(map.width, map.height));
        LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
