package com.cysavik.analytics;

/** Values of the analytics custom dimensions. */
public final class TrackerDimensions {
    private TrackerDimensions() {
    }

    /** Dimension 6: how the AR scene is tracked. */
    public static final class ModeLabels {
        public static final String arModeLabel = "ARCore";
        public static final String gyroscopeLabel = "Gyroscope";
        public static final String nothingLabel = "Camera only";

        private ModeLabels() {
        }
    }
}
