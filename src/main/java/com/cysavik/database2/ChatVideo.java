package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import com.cysavik.app.CysavikApp;
import com.google.gson.annotations.SerializedName;
import java.io.File;

/**
 * Entity mapped to table "CHAT_VIDEO".
 */
public class ChatVideo implements Parcelable, Cloneable {

    @SerializedName("id")
    protected Long id;
    protected String name;
    @SerializedName("file_url")
    protected String url;
    @SerializedName("thumbnail")
    protected String thumbnail;
    @SerializedName("duration")
    protected double duration;
    @SerializedName("creation_time")
    protected String creation_time;
    protected String original_path;
    protected String decoded_path;
    protected Long original_length;
    protected String uid;
    protected String original_thumbnail;
    @SerializedName("size")
    protected Long size;

    public ChatVideo() {
    }

    public ChatVideo(Long id) {
        this.id = id;
    }

    public ChatVideo(Long id, String name, String url, String thumbnail, double duration, String creation_time, String original_path, String decoded_path, Long original_length, String uid, String original_thumbnail, Long size) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.thumbnail = thumbnail;
        this.duration = duration;
        this.creation_time = creation_time;
        this.original_path = original_path;
        this.decoded_path = decoded_path;
        this.original_length = original_length;
        this.uid = uid;
        this.original_thumbnail = original_thumbnail;
        this.size = size;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getCreation_time() {
        return creation_time;
    }

    public void setCreation_time(String creation_time) {
        this.creation_time = creation_time;
    }

    public String getOriginal_path() {
        return original_path;
    }

    public void setOriginal_path(String original_path) {
        this.original_path = original_path;
    }

    public String getDecoded_path() {
        return decoded_path;
    }

    public void setDecoded_path(String decoded_path) {
        this.decoded_path = decoded_path;
    }

    public Long getOriginal_length() {
        return original_length;
    }

    public void setOriginal_length(Long original_length) {
        this.original_length = original_length;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOriginal_thumbnail() {
        return original_thumbnail;
    }

    public void setOriginal_thumbnail(String original_thumbnail) {
        this.original_thumbnail = original_thumbnail;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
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
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(thumbnail);
        dest.writeDouble(duration);
        dest.writeString(creation_time);
        dest.writeString(original_path);
        dest.writeString(decoded_path);
        dest.writeValue(original_length);
        dest.writeString(uid);
        dest.writeString(original_thumbnail);
        dest.writeValue(size);
    }

    protected ChatVideo(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        url = in.readString();
        thumbnail = in.readString();
        duration = in.readDouble();
        creation_time = in.readString();
        original_path = in.readString();
        decoded_path = in.readString();
        original_length = (Long) in.readValue(Long.class.getClassLoader());
        uid = in.readString();
        original_thumbnail = in.readString();
        size = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<ChatVideo> CREATOR = new Creator<ChatVideo>() {
        @Override
        public ChatVideo createFromParcel(Parcel in) {
            return new ChatVideo(in);
        }

        @Override
        public ChatVideo[] newArray(int size) {
            return new ChatVideo[size];
        }
    };


    /** True once the transcoded copy exists on disk. */
    public boolean isDecoded() {
        return decoded_path != null && !decoded_path.isEmpty() && new File(decoded_path).exists();
    }

    @Override
    public ChatVideo clone() {
        ChatVideo clone = null;
        try {
            clone = (ChatVideo) super.clone();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return clone;
    }

}
