package com.cysavik.map.domain.clusterutil.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.cysavik.map.domain.clusterutil.clustering.render.DefaultClusterRenderer;
import com.cysavik.map.domain.clusterutil.geometry.Bounds;
import com.cysavik.map.domain.clusterutil.geometry.Point;
import com.cysavik.map.domain.clusterutil.quadtree.QuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Groups the items on a Baidu map by distance at the current zoom (items within 100 dp-like
 * units of a point on the projected plane join that point's cluster) and has the renderer draw
 * the clusters. It relays map status changes and marker clicks.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener,
        BaiduMap.OnMarkerClickListener {
    private static final int MAX_DISTANCE_AT_ZOOM = 100;
    private static final double WORLD_WIDTH = 1;

    public interface ClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface ClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Re-clusters when the map settles at a new whole zoom level. */
    public final class ZoomHandler {
        private int zoom = -1;

        public void setZoom(int newZoom) {
            if (newZoom != zoom) {
                zoom = newZoom;
                cluster();
            }
        }

        public int getZoom() {
            return zoom;
        }
    }

    private final BaiduMap map;
    private final Set<T> items = new LinkedHashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ZoomHandler zoomHandler = new ZoomHandler();
    private DefaultClusterRenderer<T> renderer;
    private ClusterClickListener<T> clusterClickListener;
    private ClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, BaiduMap map) {
        this.map = map;
    }

    public BaiduMap getMap() {
        return map;
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
        renderer.setOnClusterClickListener(clusterClickListener);
        renderer.setOnClusterItemClickListener(clusterItemClickListener);
    }



    public void setOnClusterClickListener(ClusterClickListener<T> listener) {
        clusterClickListener = listener;
        if (renderer != null) renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(ClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
        if (renderer != null) renderer.setOnClusterItemClickListener(listener);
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

    /** Clusters on a worker thread and hands the result to the renderer on the main thread. */
    public void cluster() {
        final float zoom = map.getMapStatus().zoom;
        final List<T> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(items);
        }
        executor.execute(() -> {
            final Set<Cluster<T>> clusters = computeClusters(snapshot, zoom);
            mainHandler.post(() -> {
                if (renderer != null) renderer.onClustersChanged(clusters);
            });
        });
    }

    /** Distance-based clustering on the projected plane, visiting items in insertion order. */
    static <T extends ClusterItem> Set<Cluster<T>> computeClusters(List<T> items, float zoom) {
        Set<Cluster<T>> results = new LinkedHashSet<>();
        if (items.isEmpty()) return results;
        if (zoom >= 21) {
            for (T item : items) results.add(new StaticCluster<>(item.getPosition(), item));
            return results;
        }
        QuadTree<QuadItem<T>> tree = new QuadTree<>();
        List<QuadItem<T>> quadItems = new ArrayList<>();
        for (T item : items) {
            QuadItem<T> q = new QuadItem<>(item);
            quadItems.add(q);
            tree.insert(q.point.x, q.point.y, q);
        }
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, (int) zoom) / 256;
        Set<QuadItem<T>> visited = new HashSet<>();
        Map<QuadItem<T>, Double> distanceToCluster = new HashMap<>();
        Map<QuadItem<T>, StaticCluster<T>> itemToCluster = new HashMap<>();
        for (QuadItem<T> candidate : quadItems) {
            if (visited.contains(candidate)) continue;
            Bounds searchBounds = new Bounds(candidate.point.x - span / 2, candidate.point.x + span / 2,
                    candidate.point.y - span / 2, candidate.point.y + span / 2);
            List<QuadItem<T>> nearby = new ArrayList<>();
            tree.query(searchBounds, nearby);
            if (nearby.size() == 1) {
                StaticCluster<T> single = new StaticCluster<>(candidate.item.getPosition(), candidate.item);
                results.add(single);
                visited.add(candidate);
                distanceToCluster.put(candidate, 0d);
                itemToCluster.put(candidate, single);
                continue;
            }
            StaticCluster<T> cluster = new StaticCluster<>(candidate.item.getPosition());
            results.add(cluster);
            for (QuadItem<T> q : nearby) {
                Double existing = distanceToCluster.get(q);
                double dx = q.point.x - candidate.point.x;
                double dy = q.point.y - candidate.point.y;
                double d = dx * dx + dy * dy;
                if (existing != null) {
                    if (existing < d) continue;
                    StaticCluster<T> old = itemToCluster.get(q);
                    old.items.remove(q.item);
                }
                distanceToCluster.put(q, d);
                cluster.items.add(q.item);
                itemToCluster.put(q, cluster);
            }
            visited.addAll(nearby);
        }
        Set<Cluster<T>> nonEmpty = new LinkedHashSet<>();
        for (Cluster<T> c : results) {
            if (c.getSize() > 0) nonEmpty.add(c);
        }
        return nonEmpty;
    }

    /** Mercator projection of a point onto the unit square. */
    static Point project(LatLng latLng) {
        double x = latLng.longitude / 360 + 0.5;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        siny = Math.max(-0.9999, Math.min(0.9999, siny));
        double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + 0.5;
        return new Point(x * WORLD_WIDTH, y * WORLD_WIDTH);
    }

    static final class QuadItem<T extends ClusterItem> implements QuadTree.Item {
        final T item;
        final Point point;

        QuadItem(T item) {
            this.item = item;
            this.point = project(item.getPosition());
        }

        @Override
        public Point getPoint() {
            return point;
        }
    }

    /** A cluster at a fixed centre. */
    public static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng center;
        final List<T> items = new ArrayList<>();

        StaticCluster(LatLng center) {
            this.center = center;
        }

        StaticCluster(LatLng center, T item) {
            this.center = center;
            items.add(item);
        }

        @Override
        public LatLng getCenter() {
            return center;
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) {
        if (renderer instanceof BaiduMap.OnMapStatusChangeListener) {
            ((BaiduMap.OnMapStatusChangeListener) renderer).onMapStatusChangeStart(status);
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status, int reason) {
        if (renderer instanceof BaiduMap.OnMapStatusChangeListener) {
            ((BaiduMap.OnMapStatusChangeListener) renderer).onMapStatusChangeStart(status, reason);
        }
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
        if (renderer instanceof BaiduMap.OnMapStatusChangeListener) {
            ((BaiduMap.OnMapStatusChangeListener) renderer).onMapStatusChange(status);
        }
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        if (renderer instanceof BaiduMap.OnMapStatusChangeListener) {
            ((BaiduMap.OnMapStatusChangeListener) renderer).onMapStatusChangeFinish(status);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return renderer != null && renderer.onMarkerClick(marker);
    }
}
