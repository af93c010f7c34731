/*
 * Activity that inflates a layout holding a map fragment and asks that fragment for its map
 * asynchronously; onMapReady then stores the map instance. DEFAULT_LOCATION is a public, non-final
 * static coordinate.
 */
package com.cysavik.ar.game;

import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.cysavik.cnsn.R;

@RequiresApi(api = 16)
public class TempMapsActivity extends android.support.v4.app.FragmentActivity implements com.google.android.gms.maps.OnMapReadyCallback {

    public static com.google.android.gms.maps.model.LatLng DEFAULT_LOCATION = new com.google.android.gms.maps.model.LatLng(55.682102, 37.485796);
    private com.google.android.gms.maps.GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp_activity_maps);

        com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback arrives later, so googleMap stays null until onMapReady runs.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        this.googleMap = googleMap;

        com.google.android.gms.maps.model.LatLng start = new com.google.android.gms.maps.model.LatLng(55.683119, 37.478056);
    }
}
