// Stand-in for ARCore (com.google.ar.core): a device; anything the session tracks.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
