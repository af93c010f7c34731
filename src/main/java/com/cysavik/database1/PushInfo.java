package com.cysavik.database1;


/**
 * Entity mapped to table "PUSH_INFO": one push message as it arrived (its type, payload and time).
 */
public class PushInfo {

    private Long id;
    private String type;
    private String data;
    private long timestamp;

    public PushInfo() {
    }

    public PushInfo(Long id) {
        this.id = id;
    }

    public PushInfo(Long id, String type, String data, long timestamp) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
