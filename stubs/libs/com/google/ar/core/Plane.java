// Stand-in for ARCore (com.google.ar.core): a device; a detected flat surface.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Plane implements Trackable {
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    public Plane(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Plane getSubsumedBy() {
        return null;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    /** The boundary as x,z pairs in the plane's own frame. */
    public FloatBuffer getPolygon() {
        float x = extentX / 2, z = extentZ / 2;
        return FloatBuffer.wrap(new float[]{-x, -z, x, -z, x, z, -x, z});
    }

    public boolean isPoseInPolygon(Pose pose) {
        Pose local = centerPose.inverse().compose(pose);
        return Math.abs(local.tx()) <= extentX / 2 && Math.abs(local.tz()) <= extentZ / 2;
    }
}
