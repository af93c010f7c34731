// Stand-in for ARCore (com.google.ar.core): a device; a fixed point in the world.
package com.google.ar.core;

public class Anchor {
    private final Pose pose;
    private TrackingState state = TrackingState.TRACKING;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return state;
    }

    public void detach() {
        state = TrackingState.STOPPED;
    }
}
