package com.cysavik.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;

/** Distances between points, map icons, coordinate conversion for Baidu maps and navigation. */
public final class MapUtils {
    private static final double EARTH_A = 6378245.0;
    private static final double EARTH_EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private MapUtils() {
    }

    /** Metres between two points. */
    public static float distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }

    /** Metres between two points; results receives the distance (and bearings when it is longer). */
    public static float distanceBetween(double lat1, double lng1, double lat2, double lng2, float[] results) {
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static float distanceMeters(
double lat1, double lng1, double lat2, double lng2) {
        return distanceBetween(lat1, lng1, lat2, lng2);
    }

    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
        return distanceBetween(lat1, lng1, lat2, lng2);
    }

    /**
     * How far a view moved, in metres: the larger of the moves of its north-east and its
     * south-west corner.
     */
    public static float boundsDistance(double oldNeLat, double oldNeLng, double newNeLat, double newNeLng,
                                       double oldSwLat, double oldSwLng, double newSwLat, double newSwLng) {
        return Math.max(distanceBetween(oldNeLat, oldNeLng, newNeLat, newNeLng),
                distanceBetween(oldSwLat, oldSwLng, newSwLat, newSwLng));
    }

    public static float distanceBetweenBounds(double oldNeLat, double oldNeLng, double newNeLat, double newNeLng,
                                              double oldSwLat, double oldSwLng, double newSwLat, double newSwLng) {
        return boundsDistance(oldNeLat, oldNeLng, newNeLat, newNeLng, oldSwLat, oldSwLng, newSwLat, newSwLng);
    }

    /** Baidu marker icons for the drawables, in order. */
    public static ArrayList<BitmapDescriptor> createIcons(int[] resourceIds) {
        ArrayList<BitmapDescriptor> icons = new ArrayList<>(resourceIds.length);
        for (int id : resourceIds) {
            icons.add(BitmapDescriptorFactory.fromResource(id));
        }
        return icons;
    }

    public static ArrayList<BitmapDescriptor> loadIcons(int[] resourceIds) {
        return createIcons(resourceIds);
    }

    /** A route point as a Baidu map point, in the same coordinates as the fixes and markers it is drawn with. */
    public static Observable<com.baidu.mapapi.model.LatLng> toRoutePoints(LatLng point) {
        return Observable.just(new com.baidu.mapapi.model.LatLng(point.latitude, point.longitude));
    }

    /** WGS-84 to GCJ-02 to BD-09. Points outside China are not shifted by the first step. */
    public static com.baidu.mapapi.model.LatLng toBaidu(double lat, double lng) {
        double gcjLat = lat;
        double gcjLng = lng;
        if (lng >= 72.004 && lng <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
            double dLat = transformLat(lng - 105.0, lat - 35.0);
            double dLng = transformLng(lng - 105.0, lat - 35.0);
            double radLat = lat / 180.0 * Math.PI;
            double magic = Math.sin(radLat);
            magic = 1 - EARTH_EE * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            dLat = (dLat * 180.0) / ((EARTH_A * (1 - EARTH_EE)) / (magic * sqrtMagic) * Math.PI);
            dLng = (dLng * 180.0) / (EARTH_A / sqrtMagic * Math.cos(radLat) * Math.PI);
            gcjLat = lat + dLat;
            gcjLng = lng + dLng;
        }
        double z = Math.sqrt(gcjLng * gcjLng + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * X_PI);
        double theta = Math.atan2(gcjLat, gcjLng) + 0.000003 * Math.cos(gcjLng * X_PI);
        return new com.baidu.mapapi.model.LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /** Opens a navigation app at the point; returns false when none is installed. */
    public static boolean openNavigation(Context context, double latitude, double longitude) {
        String coords = String.format(Locale.US, "%f,%f", latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coords + "?q=" + coords));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
