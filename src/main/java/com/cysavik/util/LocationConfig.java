package com.cysavik.util;

import android.location.Location;

import io.reactivex.functions.Function;

/**
 * The location mapper of the AR screens: a fix less accurate than the last one kept, and newer
 * by under 10 s, is replaced by that last fix, so the AR target does not jump on a coarse
 * reading.
 */
public final class LocationConfig implements Function<Location, Location> {
    private static final long KEEP_MS = 10_000L;
    private Location last;

    @Override
    public Location apply(Location location) {
        Location previous = last;
        if (previous != null && location.hasAccuracy() && previous.hasAccuracy()
                && location.getAccuracy() > previous.getAccuracy()
                && location.getTime() - previous.getTime() < KEEP_MS) {
            return previous;
        }
        last = location;
        return location;
    }
}
