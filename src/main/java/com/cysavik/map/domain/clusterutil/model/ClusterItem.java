package com.cysavik.map.domain.clusterutil.model;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/**
 * ClusterItem represents a marker on the map.
 */
public interface ClusterItem {
    /**
     * The position of this marker.
     */

    LatLng getPosition();

    /**
     * @return the bitmap descriptor of this marker
     */
    BitmapDescriptor getBitmapDescriptor();
}
