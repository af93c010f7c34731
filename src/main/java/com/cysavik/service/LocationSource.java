package com.cysavik.service;

import android.location.Location;

import io.reactivex.g;

/**
 * Locations and their errors are exposed by separate methods.
 */
public interface LocationSource {

    g<Location> getLocations();

    g<Throwable> getErrors();
}
