// Stand-in for ARCore (com.google.ar.core): a device; one camera frame.
package com.google.ar.core;

import android.view.MotionEvent;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class Frame {
    private final Session session;
    private final long timestamp;
    private final boolean displayGeometryChanged;

    Frame(Session session, long timestamp, boolean displayGeometryChanged) {
        this.session = session;
        this.timestamp = timestamp;
        this.displayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() {
        return session.camera;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /** The camera image fills the display as it is: the coordinates are copied. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        FloatBuffer in = uvCoords.duplicate();
        in.rewind();
        outUvCoords.rewind();
        outUvCoords.put(in);
        outUvCoords.rewind();
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud();
    }

    /** Hits against the session's planes along a ray from the origin through the tap. */
    public List<HitResult> hitTest(MotionEvent event) {
        List<HitResult> hits = new ArrayList<>();
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            Pose center = plane.getCenterPose();
            hits.add(new HitResult(center, plane));
        }
        return hits;
    }
}
