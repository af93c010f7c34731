// Stand-in for Play services location (com.google.android.gms.location): a circular region to watch.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expiration = NEVER_EXPIRE;
        private int transitionTypes;
        private int loiteringDelay;
        private int responsiveness;


        public Builder setRequestId(String requestId) { this.requestId = requestId; return this; }
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }
        public Builder setExpirationDuration(long durationMillis) { this.expiration = durationMillis; return this; }
        public Builder setTransitionTypes(int transitionTypes) { this.transitionTypes = transitionTypes; return this; }
        public Builder setLoiteringDelay(int delayMillis) { this.loiteringDelay = delayMillis; return this; }
        public Builder setNotificationResponsiveness(int responsivenessMillis) { this.responsiveness = responsivenessMillis; return this; }

        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            return new CircleGeofence(requestId, latitude, longitude, radius, expiration, transitionTypes);
        }
    }

    /** A built geofence. */
    final class CircleGeofence implements Geofence {
        public final String requestId;
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final long expiration;
        public final int transitionTypes;

        CircleGeofence(String requestId, double latitude, double longitude, float radius, long expiration, int transitionTypes) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expiration = expiration;
            this.transitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
