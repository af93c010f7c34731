package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Played receipt of one user. Two instances are equal when user_id matches, whatever their id,
 * timestamp or msg_id, so a Set keeps one entry per user.
 */
public class Played extends PlayedBase implements Parcelable, Cloneable {
    public Played() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. id and msg_id go through
     * readValue because they may be null.
     */
    protected Played(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        user_id = in.readLong();
        timestamp = in.readLong();
        msg_id = (Long) in.readValue(Long.class.getClassLoader());
    }

    public Played(Long id) {
        super(id);
    }

    public Played(Long id, long user_id, long timestamp, Long msg_id) {
        super(id, user_id, timestamp, msg_id);
    }

    /**
     * Leaves id null so the insert assigns the row id.
     */
    public Played(long user_id, long timestamp, Long msg_id) {
        super(null, user_id, timestamp, msg_id);
    }

    // Must agree with equals(), which compares user_id only
    @Override
    public int hashCode() {
        return (int) (user_id ^ (user_id >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof Played))
            return false;

        Played del = (Played)o;
        return this.user_id == del.user_id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeLong(user_id);
        dest.writeLong(timestamp);
        dest.writeValue(msg_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Played> CREATOR = new Parcelable.Creator<Played>() {
        @Override
        public Played createFromParcel(Parcel in) {
            return new Played(in);
        }

        @Override
        public Played[] newArray(int size) {
            return new Played[size];
        }
    };

}
