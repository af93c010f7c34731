// Stand-in for Play services places (com.google.android.gms.location.places): a place service with no places (no network here); a place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
