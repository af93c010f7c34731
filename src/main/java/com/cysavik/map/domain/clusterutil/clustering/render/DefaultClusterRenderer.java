package com.cysavik.map.domain.clusterutil.clustering.render;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.cysavik.map.domain.clusterutil.model.Cluster;
import com.cysavik.map.domain.clusterutil.model.ClusterItem;
import com.cysavik.map.domain.clusterutil.model.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws clusters on a Baidu map: a cluster that should be shown as one gets one marker, any
 * other cluster one marker per item (with the item's icon). Marker clicks go to the click
 * listeners.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final BaiduMap map;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private ClusterManager.ClusterClickListener<T> clusterClickListener;
    private ClusterManager.ClusterItemClickListener<T> clusterItemClickListener;

    public DefaultClusterRenderer(Context context, BaiduMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public void setOnClusterClickListener(ClusterManager.ClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(ClusterManager.ClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** Replaces the drawn markers by those of the new clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : itemMarkers.values()) marker.remove();
        for (Marker marker : clusterMarkers.keySet()) marker.remove();
        itemMarkers.clear();
        markerItems.clear();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getCenter());
                onBeforeClusterRendered(cluster, options);
                Marker marker = (Marker) map.addOverlay(options);
                clusterMarkers.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    if (item.getBitmapDescriptor() != null) options.icon(item.getBitmapDescriptor());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = (Marker) map.addOverlay(options);
                    itemMarkers.put(item, marker);
                    markerItems.put(marker, item);
                }
            }
        }
    }

    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = clusterMarkers.get(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = markerItems.get(marker);
        return item != null && clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
    }
}
