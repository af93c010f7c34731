// Stand-in for ARCore (com.google.ar.core): a device; serves frames from a camera fixed at the origin; it detects no planes.
package com.google.ar.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    final Camera camera = new Camera(this);
    TrackingState trackingState = TrackingState.PAUSED;
    int viewportWidth;
    int viewportHeight;
    private final List<Trackable> trackables = new ArrayList<>();
    private boolean geometryChanged = true;
    private int cameraTextureName;

    public Session(Context context) {
    }

    public void configure(Config config) {
    }

    public boolean isSupported(Config config) {
        return true;
    }

    public void setCameraTextureName(int textureName) {
        cameraTextureName = textureName;
    }

    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        viewportWidth = widthPx;
        viewportHeight = heightPx;
        geometryChanged = true;
    }

    public void resume() {
        trackingState = TrackingState.TRACKING;
    }

    public void pause() {
        trackingState = TrackingState.PAUSED;
    }

    public Frame update() {
        Frame frame = new Frame(this, System.nanoTime(), geometryChanged);
        geometryChanged = false;
        return frame;
    }

    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterClass) {
        List<T> out = new ArrayList<>();
        for (Trackable t : trackables) {
            if (filterClass.isInstance(t)) out.add((T) t);
        }
        return out;
    }
}
