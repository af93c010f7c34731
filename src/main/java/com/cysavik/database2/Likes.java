package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "LIKES".
 */
public class Likes {

    protected Long id;
    @SerializedName("count")
    protected int count;
    @SerializedName("user_likes")
    protected boolean userLikes;

    public Likes() {
    }

    public Likes(Long id) {
        this.id = id;
    }

    public Likes(Long id, int count, boolean userLikes) {
        this.id = id;
        this.count = count;
        this.userLikes = userLikes;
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

    public boolean getUserLikes() {
        return userLikes;
    }

    public void setUserLikes(boolean userLikes) {
        this.userLikes = userLikes;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
