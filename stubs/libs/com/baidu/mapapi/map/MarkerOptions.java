// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; how a marker is made.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public final class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private ArrayList<BitmapDescriptor> icons;
    private int period = 20;
    private String title;
    private int zIndex;
    private boolean draggable;
    private float anchorX = 0.5f;
    private float anchorY = 1f;
    private Bundle extraInfo;
    private boolean visible = true;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) { this.icons = icons; return this; }
    public MarkerOptions period(int period) { this.period = period; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions zIndex(int zIndex) { this.zIndex = zIndex; return this; }
    public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }
    public MarkerOptions anchor(float x, float y) { anchorX = x; anchorY = y; return this; }
    public MarkerOptions extraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; return this; }
    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }
    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    public String getTitle() { return title; }

    @Override
    Overlay create() {
        Marker marker = new Marker();
        marker.position = position;
        marker.icon = icon;
        marker.icons = icons;
        marker.title = title;
        marker.zIndex = zIndex;
        marker.draggable = draggable;
        marker.extraInfo = extraInfo;
        marker.visible = visible;
        return marker;
    }
}
