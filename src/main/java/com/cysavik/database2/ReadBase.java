package com.cysavik.database2;


/**
 * Entity mapped to table "READ".
 */
public abstract class ReadBase {

    protected Long id;
    protected long user_id;
    protected long timestamp;
    protected Long msg_id;

    public ReadBase() {
    }

    public ReadBase(Long id) {
        this.id = id;
    }

    public ReadBase(Long id, long user_id, long timestamp, Long msg_id) {
        this.id = id;
        this.user_id = user_id;
        this.timestamp = timestamp;
        this.msg_id = msg_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(Long msg_id) {
        this.msg_id = msg_id;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
