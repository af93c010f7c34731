package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "CHAT_CALL".
 */
public class ChatCall implements Parcelable {

    @SerializedName("id")
    protected Long id;
    @SerializedName("call_type")
    protected String callType;
    @SerializedName("call_status")
    protected String callStatus;
    @SerializedName("duration")
    protected long duration;

    public ChatCall() {
    }

    public ChatCall(Long id) {
        this.id = id;
    }

    public ChatCall(Long id, String callType, String callStatus, long duration) {
        this.id = id;
        this.callType = callType;
        this.callStatus = callStatus;
        this.duration = duration;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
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
        dest.writeString(callType);
        dest.writeString(callStatus);
        dest.writeLong(duration);
    }

    protected ChatCall(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        callType = in.readString();
        callStatus = in.readString();
        duration = in.readLong();
    }

    public static final Creator<ChatCall> CREATOR = new Creator<ChatCall>() {
        @Override
        public ChatCall createFromParcel(Parcel in) {
            return new ChatCall(in);
        }

        @Override
        public ChatCall[] newArray(int size) {
            return new ChatCall[size];
        }
    };


    /** The call status of a call that nobody answered. */
    public static final String STATUS_MISSED = "missed";

    public boolean isMissedCall() {
        return STATUS_MISSED.equals(callStatus);
    }

}
