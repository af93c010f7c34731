// Stand-in for ARCore (com.google.ar.core): a device; the device camera, fixed at the origin looking down -z.
package com.google.ar.core;

public class Camera {
    private final Session session;

    Camera(Session session) {
        this.session = session;
    }

    public TrackingState getTrackingState() {
        return session.trackingState;
    }

    public Pose getPose() {
        return Pose.IDENTITY;
    }

    public Pose getDisplayOrientedPose() {
        return Pose.IDENTITY;
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        getDisplayOrientedPose().inverse().toMatrix(viewMatrix, offset);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float aspect = session.viewportHeight > 0 ? (float) session.viewportWidth / session.viewportHeight : 1f;
        android.opengl.Matrix.perspectiveM(dest, offset, 60f, aspect, near, far);
    }
}
