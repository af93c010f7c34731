package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "COMMENTS".
 */
public class Comments {

    protected Long id;
    @SerializedName("count")
    protected int count;

    public Comments() {
    }

    public Comments(Long id) {
        this.id = id;
    }

    public Comments(Long id, int count) {
        this.id = id;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
