package com.cysavik.database2;


/**
 * Entity mapped to table "USER_LOCAL_NAME".
 */
public class UserLocalName {

    protected Long user_id;
    protected String local_name;

    public UserLocalName() {
    }

    public UserLocalName(Long user_id) {
        this.user_id = user_id;
    }

    public UserLocalName(Long user_id, String local_name) {
        this.user_id = user_id;
        this.local_name = local_name;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public String getLocal_name() {
        return local_name;
    }

    public void setLocal_name(String local_name) {
        this.local_name = local_name;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
