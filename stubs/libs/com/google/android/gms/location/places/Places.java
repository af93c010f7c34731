// Stand-in for Play services places (com.google.android.gms.location.places): a place service with no places (no network here); the place APIs.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api<Object> GEO_DATA_API = new Api<>("Places.GEO_DATA_API");
    public static final Api<Object> PLACE_DETECTION_API = new Api<>("Places.PLACE_DETECTION_API");
    public static com.google.android.gms.location.places.GeoDataApi GeoDataApi =
            new com.google.android.gms.location.places.GeoDataApi.Offline();

    private Places() {
    }
}
