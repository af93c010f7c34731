package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "CLUSTER_MODEL".
 */
public class ClusterModel {

    protected Long id;
    @SerializedName("lat")
    protected double lat;
    @SerializedName("lng")
    protected double lng;
    @SerializedName("count")
    protected int count;

    public ClusterModel() {
    }

    public ClusterModel(Long id) {
        this.id = id;
    }

    public ClusterModel(Long id, double lat, double lng, int count) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
