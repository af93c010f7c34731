package com.cysavik.database2;


/**
 * Entity mapped to table "USER_FOLLOWED".
 */
public class UserFollowed {

    protected Long user_id;
    protected boolean is_followed;

    public UserFollowed() {
    }

    public UserFollowed(Long user_id) {
        this.user_id = user_id;
    }

    public UserFollowed(Long user_id, boolean is_followed) {
        this.user_id = user_id;
        this.is_followed = is_followed;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public boolean getIs_followed() {
        return is_followed;
    }

    public void setIs_followed(boolean is_followed) {
        this.is_followed = is_followed;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
