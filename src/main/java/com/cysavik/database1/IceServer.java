package com.cysavik.database1;

import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "ICE_SERVER": one STUN/TURN server for calls, with its credentials.
 */
public class IceServer {

    private Long id;
    @SerializedName("url")
    private String url;
    @SerializedName("username")
    private String username;
    @SerializedName("credential")
    private String credential;

    public IceServer() {
    }

    public IceServer(Long id) {
        this.id = id;
    }

    public IceServer(Long id, String url, String username, String credential) {
        this.id = id;
        this.url = url;
        this.username = username;
        this.credential = credential;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
