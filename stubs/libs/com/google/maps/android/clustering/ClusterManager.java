// Stand-in for android-maps-utils clustering (com.google.maps.android.clustering): keeps the items, groups those that fall in one 100-px cell at the current zoom, and has the renderer draw the groups.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private static final int CELL_PX = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public synchronized void addItem(T item) {
        items.add(item);
    }

    public synchronized void addItems(Collection<T> more) {
        items.addAll(more);
    }

    public synchronized void removeItem(T item) {
        items.remove(item);
    }

    public synchronized void clearItems() {
        items.clear();
    }

    public synchronized Collection<T> getItems() {
        return new ArrayList<>(items);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public OnClusterClickListener<T> getClusterClickListener() {
        return clusterClickListener;
    }

    public OnClusterItemClickListener<T> getClusterItemClickListener() {
        return clusterItemClickListener;
    }

    /** Groups the items by screen cell and has the renderer draw the groups. */
    public void cluster() {
        Projection projection = map.getProjection();
        Map<Long, StaticCluster<T>> cells = new LinkedHashMap<>();
        for (T item : getItems()) {
            Point p = projection.toScreenLocation(item.getPosition());
            long key = (((long) Math.floorDiv(p.x, CELL_PX)) << 32) ^ (Math.floorDiv(p.y, CELL_PX) & 0xffffffffL);
            StaticCluster<T> cluster = cells.get(key);
            if (cluster == null) {
                cluster = new StaticCluster<>();
                cells.put(key, cluster);
            }
            cluster.items.add(item);
        }
        renderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(cells.values()));
    }

    @Override
    public void onCameraIdle() {
        if (renderer instanceof GoogleMap.OnCameraIdleListener) {
            ((GoogleMap.OnCameraIdleListener) renderer).onCameraIdle();
        }
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer instanceof DefaultClusterRenderer) {
            return ((DefaultClusterRenderer<T>) renderer).onMarkerClick(marker);
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            return new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
