/*
 * Describes one story entry that can be passed between Android components as a Parcel and sorted
 * for display. The type string decides its behaviour: a message story takes its played state and
 * sort time from a linked Message found by server id, the create_ar entry is never played and
 * sorts as newest, and other types use their own played flag and update time. The linked message
 * id and the owner are looked up lazily and cached in fields that are not parceled.
 */
package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cysavik.cache.CacheDatabase2;

public class StoryModel extends StoryModelBase implements Parcelable, Cloneable, Comparable {

    /**
     * Rebuilds instances through the protected Parcel constructor, which reads fields in the same
     * order writeToParcel writes them.
     */
    public static final Creator<StoryModel> CREATOR = new Creator<StoryModel>() {
        @Override
        public StoryModel[] newArray(int size) {
            return new StoryModel[size];
        }

        @Override
        public StoryModel createFromParcel(Parcel in) {
            return new StoryModel(in);
        }
    };
    /**
     * Internal id of the linked Message, cached after the first server-id lookup so later calls
     * fetch by that id directly.
     */
    private Long mInternalMessageId;
    private User owner;

    public StoryModel() {
    }

    public StoryModel(Long id) {
        super(id);
    }

    public StoryModel(Long localId, String type, String id, String contentType, Long ownerId, Boolean played, Long longCreated, Long longUpdated) {
        super(localId, type, id, contentType, ownerId, played, longCreated, longUpdated);
    }

    /**
     * Returns null when there is no server id or no matching message; the internal id is cached
     * only after a successful lookup.
     */
    @Nullable
    public Message getMessage() {
        if (id == null) return null;
        if (mInternalMessageId != null)
            return Message.getMessage(mInternalMessageId);

        Message message = Message.getMessageByServerId(id);
        if (message == null) return null;
        mInternalMessageId = message.internalId;

        return message;
    }

    /**
     * Loads the owner once and caches it; if nothing is found, owner stays null and the load is
     * tried again on the next call.
     */
    public User getOwner() {
        if (ownerId == null) return null;
        if (owner == null) {
            owner = CacheDatabase2.getCallbacks().getUserDao().load(ownerId);
        }
        return owner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the eight stored fields, in the order the Parcel constructor reads them; the
     * cached message id, owner and previous played state start empty after unparceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.localId);
        dest.writeString(this.type);
        dest.writeString(this.id);
        dest.writeString(this.contentType);
        dest.writeValue(this.ownerId);
        dest.writeValue(this.played);
        dest.writeValue(this.longCreated);
        dest.writeValue(this.longUpdated);
    }

    protected StoryModel(Parcel in) {
        this.localId = (Long) in.readValue(Long.class.getClassLoader());
        this.type = in.readString();
        this.id = in.readString();
        this.contentType = in.readString();
        this.ownerId = (Long) in.readValue(Long.class.getClassLoader());
        this.played = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.longCreated = (Long) in.readValue(Long.class.getClassLoader());
        this.longUpdated = (Long) in.readValue(Long.class.getClassLoader());
    }

    /**
     * Unplayed stories come before played ones and, within each group, newer ones come first; the
     * argument must be a StoryModel.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        StoryModel anotherModel = (StoryModel) another;
        boolean isCurrentPlayed = isCommonPlayed();
        boolean isAnotherPlayed = anotherModel.isCommonPlayed();

        if (isCurrentPlayed) {
            if (isAnotherPlayed) return dateCompareTo(anotherModel);
            else return 1;
        } else if (isAnotherPlayed) return -1;
        else return dateCompareTo(anotherModel);
    }

    /**
     * Sorts by getUpdated, newest first: this at 100 against another at 200 gives
     * 200.compareTo(100) = 1, so this one goes later.
     */
    public int dateCompareTo(StoryModel another) {
        return another.getUpdated().compareTo(getUpdated());
    }

    /**
     * Messages use their creation time; the create_ar entry returns Long.MAX_VALUE so it sorts
     * ahead of any real time.
     */
    public Long getUpdated() {
        switch (type) {
            case MESSAGE_TYPE:
                return longCreated;
            case CREATE_AR_TYPE:
                return Long.MAX_VALUE;
            default:
                return longUpdated;
        }
    }

    /**
     * Returns the state recorded by the previous call, null on the first, and records the current
     * one, so a caller can spot a change between two calls.
     */
    public Boolean getPreviousCommonPlayed() {
        Boolean wasPlayed = mPreviousCommonPlayed;
        mPreviousCommonPlayed = isCommonPlayed();
        return wasPlayed;
    }

    /**
     * A message story counts as played only if its linked Message exists and reports played.
     */
    public boolean isCommonPlayed() {
        switch (type) {
            case MESSAGE_TYPE:
                Message message = getMessage();
                return message != null && message.isPlayed();
            case CREATE_AR_TYPE:
                return false;
            default:
                return getBooleanPlayed();
        }
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    private boolean getBooleanPlayed() {
        return played == null ? false : played;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        StoryModel that = (StoryModel) o;

        return localId.equals(that.localId);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + localId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        switch (type) {
            case MESSAGE_TYPE:
                return contentType;
            case CREATE_AR_TYPE:
                return "plus";
        }
        return type;
    }
}
