package com.cysavik.database2;

import com.dalromex.consts.Consts;

/**
 * The record of one call while it runs: direction, media, start time, duration and the other
 * party. Its old CALL_INFO table is dropped by the call-schema upgrade, so it is kept in memory
 * only.
 */
public class CallInfo {

    private Long id;
    private Consts.CallDirectionType callType;
    private Consts.CallMediaType mediaType;
    private long timestamp;
    private long duration;
    private boolean is_read = true;
    private User user;

    public CallInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Consts.CallDirectionType getCallType() {
        return callType;
    }

    public void setCallType(Consts.CallDirectionType callType) {
        this.callType = callType;
    }

    public Consts.CallMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(Consts.CallMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Seconds of conversation; -1 for a call that was never answered. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean getIs_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
