package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "CHAT_IMAGE".
 */
public class ChatImage implements Parcelable, Cloneable {

    @SerializedName("id")
    private Long id;
    @SerializedName("file_url")
    private String url;
    @SerializedName("thumbnail")
    private String thumbnail;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;
    @SerializedName("creation_time")
    private String creation_time;
    private String local_path;
    @SerializedName("size")
    private Long size;

    public ChatImage() {
    }

    public ChatImage(Long id) {
        this.id = id;
    }

    public ChatImage(Long id, String url, String thumbnail, int width, int height, String creation_time, String local_path, Long size) {
        this.id = id;
        this.url = url;
        this.thumbnail = thumbnail;
        this.width = width;
        this.height = height;
        this.creation_time = creation_time;
        this.local_path = local_path;
        this.size = size;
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

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getCreation_time() {
        return creation_time;
    }

    public void setCreation_time(String creation_time) {
        this.creation_time = creation_time;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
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
        dest.writeString(url);
        dest.writeString(thumbnail);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(creation_time);
        dest.writeString(local_path);
        dest.writeValue(size);
    }

    protected ChatImage(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        url = in.readString();
        thumbnail = in.readString();
        width = in.readInt();
        height = in.readInt();
        creation_time = in.readString();
        local_path = in.readString();
        size = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<ChatImage> CREATOR = new Creator<ChatImage>() {
        @Override
        public ChatImage createFromParcel(Parcel in) {
            return new ChatImage(in);
        }

        @Override
        public ChatImage[] newArray(int size) {
            return new ChatImage[size];
        }
    };

}
