/*
 * Supplies device locations and their errors as two separate Flowable streams.
 */
package com.cysavik.service;

import android.location.Location;

import io.reactivex.Flowable;

public interface LocationSource {

    Flowable<Location> getLocations();

    Flowable<Throwable> getErrors();
}
