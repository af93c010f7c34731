package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import com.cysavik.app.CysavikApp;
import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "GEO_POINT".
 */
public class GeoPoint implements Parcelable, Cloneable {

    protected Long id;
    @SerializedName("lat")
    protected double latitude;
    @SerializedName("lng")
    protected double longitude;
    @SerializedName("title")
    protected String title;

    public GeoPoint() {
    }

    public GeoPoint(Long id) {
        this.id = id;
    }

    public GeoPoint(Long id, double latitude, double longitude, String title) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(title);
    }

    protected GeoPoint(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        latitude = in.readDouble();
        longitude = in.readDouble();
        title = in.readString();
    }

    public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel in) {
            return new GeoPoint(in);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };


    @Override
    public GeoPoint clone() {
        GeoPoint clone = null;
        try {
            clone = (GeoPoint) super.clone();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return clone;
    }

}
