package com.cysavik.database2;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A city-tour pin on the Google map: a cluster item placed at the pin's coordinates.
 */
public class PinModel extends PinModelBase<LatLng> implements ClusterItem {

    public PinModel() {
    }

    public PinModel(Long id) {
        super(id);
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    public String getSnippet() {
        return null;
    }
}
