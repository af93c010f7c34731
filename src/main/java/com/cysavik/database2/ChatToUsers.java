package com.cysavik.database2;


/**
 * Entity mapped to table "CHAT_TO_USERS".
 */
public class ChatToUsers {

    protected Long id;
    protected long chat_id;
    protected long user_id;

    public ChatToUsers() {
    }

    public ChatToUsers(Long id) {
        this.id = id;
    }

    public ChatToUsers(Long id, long chat_id, long user_id) {
        this.id = id;
        this.chat_id = chat_id;
        this.user_id = user_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getChat_id() {
        return chat_id;
    }

    public void setChat_id(long chat_id) {
        this.chat_id = chat_id;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
