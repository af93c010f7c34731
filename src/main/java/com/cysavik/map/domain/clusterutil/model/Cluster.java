package com.cysavik.map.domain.clusterutil.model;

import com.baidu.mapapi.model.LatLng;

import java.util.Collection;

/**
 * A group of {@link ClusterItem} shown together on the map.
 */
public interface Cluster<T extends ClusterItem> {
    /**
     * @return the position of this Cluster.
     */
    LatLng getCenter();

    /**
     * @return the number of items in this Cluster.
     */
    int getSize();

    /**
     * @return the items in this Cluster.
     */
    Collection<T> getItems();
}
