/*
 * Looks up address data for a map coordinate with the platform Geocoder and wraps the lookup in a
 * Flowable for BaseUseCase.
 */
package com.cysavik.map.domain;

import android.content.Context;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.cysavik.basemvp.BaseUseCase;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.List;
import java.util.Locale;

public final class ReverseGeocoder extends BaseUseCase {

    private Geocoder geocoder;

    public ReverseGeocoder(Context context, Scheduler subscribeScheduler, Scheduler observeScheduler) {
        super(subscribeScheduler, observeScheduler);
        // The locale is taken once, when the geocoder is built, so a later change to the default
        // locale does not reach this instance.
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override
    protected Flowable buildObservable(Object o) {
        LatLng latLng = (LatLng) o;
        // The argument must be a Google Maps LatLng or the cast throws. At most one result is
        // requested. The blocking lookup runs only when the Flowable is subscribed, and an
        // IOException it throws reaches the stream as an error.
        return Flowable.fromCallable(() -> geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1));
    }
}
