package com.cysavik.util;

import android.location.Location;

import io.reactivex.functions.Function;

/**
 * The location mapper of the AR screens: every fix goes on to the scene as it came, so the scene
 * follows each later fix.
 */
public final class LocationConfig implements Function<Location, Location> {

    @Override
    public Location apply(Location location) {
        return location;
    }
}
