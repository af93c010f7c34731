/*
 * Keeps track of markers added to a BaiduMap in groups and routes the map's marker click and drag
 * events to the listener of the group that owns each marker. A MarkerGroup adds markers through
 * the shared map and records each one both in its own set and in the manager's marker-to-group
 * index. removeMarker and clear undo both records and remove the overlay from the map. Markers not
 * added through a group are not in the index, so events for them are ignored.
 */
package com.cysavik.map.domain.clusterutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MarkerManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnMarkerDragListener {

    private final BaiduMap baiduMap;
    private final Map<Marker, MarkerGroup> groupsByMarker = new HashMap<>();
    private final Map<String, MarkerGroup> groupsByName = new HashMap<>();

    public MarkerManager(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    public MarkerGroup createGroup() {
        return new MarkerGroup();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        final MarkerGroup g = groupsByMarker.get(marker);
        // Returns false when the marker has no group or its group has no click listener, which
        // leaves the event unconsumed.
        return g != null && g.clickListener != null && g.clickListener.onMarkerClick(marker);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        final MarkerGroup g = groupsByMarker.get(marker);
        if (g != null && g.dragListener != null) {
            g.dragListener.onMarkerDragStart(marker);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        final MarkerGroup g = groupsByMarker.get(marker);
        if (g != null && g.dragListener != null) {
            g.dragListener.onMarkerDrag(marker);
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        final MarkerGroup g = groupsByMarker.get(marker);
        if (g != null && g.dragListener != null) {
            g.dragListener.onMarkerDragEnd(marker);
        }
    }

    public boolean removeMarker(Marker marker) {
        final MarkerGroup g = groupsByMarker.get(marker);
        if (g == null) return false;

        // The marker leaves the map only if it was in its group's set, so false means nothing
        // changed.
        boolean removed = g.markers.remove(marker);
        if (removed) {
            groupsByMarker.remove(marker);
            marker.remove();
        }

        return removed;
    }

    /**
     * As an inner class, each group shares the manager's map and index.
     */
    public final class MarkerGroup {
        public BaiduMap.OnMarkerClickListener clickListener;
        BaiduMap.OnMarkerDragListener dragListener;
        final Set<Marker> markers = new HashSet<>();

        public Marker addMarker(MarkerOptions markerOptions) {
            // The options must produce a Marker overlay, or this cast throws.
            Marker marker = (Marker) baiduMap.addOverlay(markerOptions);
            markers.add(marker);
            // This index entry is what lets the manager's click and drag callbacks find this
            // group.
            groupsByMarker.put(marker, this);
            return marker;
        }

        public void clear() {
            // Each marker is taken off the map and out of the index before the set is emptied, so
            // no stale index entry keeps routing events to this group.
            for (Marker marker : markers) {
                marker.remove();
                groupsByMarker.remove(marker);
            }
            markers.clear();
        }
    }
}
