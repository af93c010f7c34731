// Stand-in for ARCore (com.google.ar.core): a device; the feature points of one frame (x, y, z, confidence each).
package com.google.ar.core;

import java.nio.FloatBuffer;

public class PointCloud {
    private final FloatBuffer points = FloatBuffer.allocate(0);

    public FloatBuffer getPoints() {
        return points;
    }

    public void release() {
    }
}
