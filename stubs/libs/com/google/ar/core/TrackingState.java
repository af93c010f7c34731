// Stand-in for ARCore (com.google.ar.core): a device; tracking states.
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
