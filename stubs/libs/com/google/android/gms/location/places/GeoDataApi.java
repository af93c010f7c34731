// Stand-in for Play services places (com.google.android.gms.location.places): a place service with no places (no network here); looks places up by id.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface GeoDataApi {
    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);

    /** The service with no place data: every lookup fails with a network error. */
    final class Offline implements GeoDataApi {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> none = Collections.emptyList();
            return new PendingResult<>(new PlaceBuffer(new Status(CommonStatusCodes.NETWORK_ERROR), new ArrayList<>(none)));
        }
    }
}
