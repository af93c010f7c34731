package com.cysavik.database2;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.model.LatLng;
import com.cysavik.cnsn.R;
import com.cysavik.map.domain.clusterutil.model.ClusterItem;

/**
 * A city-tour pin on the Baidu map: a cluster item at the pin's coordinates, drawn with the
 * "new" marker until the pin is viewed and with the "seen" marker afterwards.
 */
public class ChinaPinModel extends PinModelBase<LatLng> implements ClusterItem {

    public ChinaPinModel() {
    }

    public ChinaPinModel(Long id) {
        super(id);
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    @Override
    public BitmapDescriptor getBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(viewed ? R.drawable.marker_seen_144 : R.drawable.marker_new_144);
    }
}
