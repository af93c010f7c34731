// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; keeps overlays and the camera; moves and listeners run at once.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
        void onMarkerDragStart(Marker marker);
    }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
        boolean onMapPoiClick(MapPoi poi);
    }
    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChangeStart(MapStatus status, int reason);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }

    int width = 1080;
    int height = 1920;
    private MapStatus status = new MapStatus.Builder().build();
    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMapClickListener mapClickListener;
    private boolean myLocationEnabled;

    void setViewSize(int width, int height) {
        if (width > 0 && height > 0) {
            this.width = width;
            this.height = height;
        }
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public void clear() {
        overlays.clear();
        infoWindow = null;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    /** The camera, with the visible bounds for the current view size. */
    public MapStatus getMapStatus() {
        double metersPerPx = 156543.03392 * Math.cos(Math.toRadians(status.target.latitude)) / Math.pow(2, status.zoom);
        double halfLat = height / 2.0 * metersPerPx / 111320.0;
        double halfLng = width / 2.0 * metersPerPx / (111320.0 * Math.max(0.01, Math.cos(Math.toRadians(status.target.latitude))));
        LatLngBounds bound = new LatLngBounds.Builder()
                .include(new LatLng(status.target.latitude + halfLat, status.target.longitude + halfLng))
                .include(new LatLng(status.target.latitude - halfLat, status.target.longitude - halfLng))
                .build();
        return new MapStatus(status.target, status.zoom, status.rotate, status.overlook, bound);
    }

    /** The zoom that shows the bounds in a view of w x h px with a tenth of the view free at each side, so the pins at its edges stay inside the visible bounds. */
    float zoomToFit(LatLngBounds bounds, int w, int h) {
        double lat = bounds.getCenter().latitude;
        double spanY = Math.max(1e-9, (bounds.northeast.latitude - bounds.southwest.latitude) * 111320.0);
        double spanX = Math.max(1e-9, (bounds.northeast.longitude - bounds.southwest.longitude) * 111320.0 * Math.cos(Math.toRadians(lat)));
        double mpp = Math.max(spanX / Math.max(1, w * 0.8), spanY / Math.max(1, h * 0.8));
        double zoom = Math.log(156543.03392 * Math.cos(Math.toRadians(lat)) / mpp) / Math.log(2);
        return (float) Math.max(3, Math.min(21, zoom));
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus from = status;
        if (statusChangeListener != null) statusChangeListener.onMapStatusChangeStart(from);
        status = update.move.apply(this, from);
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChange(getMapStatus());
            statusChangeListener.onMapStatusChangeFinish(getMapStatus());
        }
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /** A tap at this point of the map view: the shown marker nearest to it, within reach, gets the click. */
    boolean tap(float x, float y, float reach) {
        Marker tapped = null;
        double nearest = reach;
        for (Overlay overlay : overlays) {
            if (!(overlay instanceof Marker) || !overlay.visible) continue;
            android.graphics.Point at = getProjection().toScreenLocation(((Marker) overlay).position);
            if (Math.hypot(at.x - x, at.y - y) <= nearest) {
                nearest = Math.hypot(at.x - x, at.y - y);
                tapped = (Marker) overlay;
            }
        }
        if (tapped != null && markerClickListener != null) markerClickListener.onMarkerClick(tapped);
        return tapped != null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
    }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }
    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) { statusChangeListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    /** Runs at once: there is no tile loading here. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) callback.onMapLoaded();
    }
}
