/*
 * Holds an audio clip's id, file URL, creation time and duration. The three data fields carry Gson
 * serialized names, and an empty save hook is provided for subclasses.
 */
package com.cysavik.database2;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public abstract class ChatAudioBase implements Parcelable, Cloneable {

    /**
     * The id has no SerializedName, so Gson uses the field name as it stands.
     */
    protected Long id;
    @SerializedName(value = "file_url")
    protected String file_url;
    @SerializedName(value = "creation_time")
    protected String creation_time;
    @SerializedName(value = "duration")
    protected double duration;


    public ChatAudioBase() {

    }

    public ChatAudioBase(Long id) {
        this.id = id;
    }

    public ChatAudioBase(Long id, String file_url, String creation_time, double duration) {
        this.id = id;
        this.file_url = file_url;
        this.creation_time = creation_time;
        this.duration = duration;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public String getCreation_time() {
        return creation_time;
    }

    public void setCreation_time(String creation_time) {
        this.creation_time = creation_time;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Rounds the duration up to a whole number, so 2.1 gives 3 and 2.0 gives 2.
     */
    public int getCeilDuration() {
        return (int) Math.ceil(duration);
    }

    /**
     * Empty here; ChatAudioDao.bindValues calls it before reading any field, so an override can
     * adjust values just before saving.
     */
    public void onBeforeSave() {

    }
}
