/*
 * Holds the eight persisted story fields, the type and content-type constants, and the rule for
 * deriving the local key. Gson maps the annotated fields from their JSON keys, while the DAO
 * stores all eight fields. Equality and hashing use only localId, so localId must be set before
 * models are compared or put into hash-based collections.
 */
package com.cysavik.database2;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cysavik.util.AppUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class StoryModelBase implements Parcelable, Cloneable, Comparable {

    public static final String MESSAGE_TYPE = "message";
    public static final String PROFILE_TYPE = "profile";
    public static final String CREATE_AR_TYPE = "create_ar";
    public static final String AR_CONTENT_TYPE = "ar";
    public static final String GEO_AR_CONTENT_TYPE = "geo_ar";

    public static final String VIDEO_AR_CONTENT_TYPE = "video_ar";

    /**
     * Fixed key, so every create_ar entry gets the same localId.
     */
    private static final Long CREATE_AR_TYPE_LOCAL_ID = -1L;
    protected Long localId;
    @SerializedName("type")
    protected String type;
    @SerializedName("id")
    protected String id;
    @SerializedName("content_type")
    protected String contentType;
    @SerializedName("owner_id")
    protected Long ownerId;
    @SerializedName("played")
    protected Boolean played;
    protected Long longCreated;
    protected Long longUpdated;
    /**
     * Last played state seen by getPreviousCommonPlayed; neither stored by the DAO nor parceled.
     */
    protected Boolean mPreviousCommonPlayed;

    public StoryModelBase() {
    }

    public StoryModelBase(Long localId) {
        this.localId = localId;
    }

    public StoryModelBase(Long localId, String type, String id, String contentType, Long ownerId, Boolean played, Long longCreated, Long longUpdated) {
        this.localId = localId;
        this.type = type;
        this.id = id;
        this.contentType = contentType;
        this.ownerId = ownerId;
        this.played = played;
        this.longCreated = longCreated;
        this.longUpdated = longUpdated;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Boolean getPlayed() {
        return played;
    }

    public void setPlayed(Boolean played) {
        this.played = played;
    }


    public Long getLongCreated() {
        return longCreated;
    }

    public void setLongCreated(Long longCreated) {
        this.longCreated = longCreated;
    }

    public Long getLongUpdated() {
        return longUpdated;
    }

    public void setLongUpdated(Long longUpdated) {
        this.longUpdated = longUpdated;
    }

    /**
     * Switching on getType needs a non-null type. Profiles mix the update time with the owner:
     * longUpdated 10 and ownerId 5 give 10 * 31 + 5 = 315, since Long.hashCode of a small positive
     * value is the value itself; longUpdated must be non-null on this path. Other types hash the
     * server id.
     */
    public void generateLocalId() {
        switch (getType()) {
            case PROFILE_TYPE:
                localId = longUpdated * 31 + (ownerId != null ? ownerId.hashCode() : 0);
                break;
            case CREATE_AR_TYPE:
                localId = CREATE_AR_TYPE_LOCAL_ID;
                break;
            default:
                localId = AppUtils.hashString(id);
                break;
        }
    }

    /**
     * Two models are equal when they have the exact same class and the same localId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoryModelBase model = (StoryModelBase) o;

        return localId.equals(model.localId);
    }

    @Override
    public int hashCode() {
        return localId.hashCode();
    }

    /**
     * Hook the DAO calls just before binding values for a save; does nothing here.
     */
    public void onBeforeSave() {

    }

    /**
     * Source-only marker annotations with no members, so they leave nothing in the compiled code.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {
    }


}
