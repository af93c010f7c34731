// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; makes camera moves.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate((map, from) -> status);
    }

    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate((map, from) -> new MapStatus.Builder(from).target(latLng).build());
    }

    public static MapStatusUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new MapStatusUpdate((map, from) -> new MapStatus.Builder(from).target(latLng).zoom(zoom).build());
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate((map, from) -> new MapStatus.Builder(from).zoom(zoom).build());
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        return new MapStatusUpdate((map, from) -> new MapStatus.Builder(from).target(bounds.getCenter())
                .zoom(map.zoomToFit(bounds, map.width, map.height)).build());
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int width, int height) {
        return new MapStatusUpdate((map, from) -> new MapStatus.Builder(from).target(bounds.getCenter())
                .zoom(map.zoomToFit(bounds, width, height)).build());
    }
}
