// Stand-in for Play services location (com.google.android.gms.location): the location settings are good enough.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
