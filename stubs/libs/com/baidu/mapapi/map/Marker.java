// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; a marker on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public final class Marker extends Overlay {
    LatLng position;
    BitmapDescriptor icon;
    ArrayList<BitmapDescriptor> icons;
    String title;
    boolean draggable;

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public ArrayList<BitmapDescriptor> getIcons() { return icons; }
    public void setIcons(ArrayList<BitmapDescriptor> icons) { this.icons = icons; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
}
