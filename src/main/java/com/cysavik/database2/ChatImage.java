package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import com.cysavik.app.CysavikApp;
import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "CHAT_IMAGE".
 */
public class ChatImage implements Parcelable, Cloneable {

    @SerializedName("id")
    protected Long id;
    @SerializedName("file_url")
    protected String url;
    @SerializedName("preview")
    protected String preview;
    @SerializedName("width")
    protected int width;
    @SerializedName("height")
    protected int height;
    @SerializedName("creation_time")
    protected String creation_time;
    protected String local_path;
    @SerializedName("size")
    protected Long size;

    public ChatImage() {
    }

    public ChatImage(Long id) {
        this.id = id;
    }

    public ChatImage(Long id, String url, String preview, int width, int height, String creation_time, String local_path, Long size) {
        this.id = id;
        this.url = url;
        this.preview = preview;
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

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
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
        dest.writeString(preview);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(creation_time);
        dest.writeString(local_path);
        dest.writeValue(size);
    }

    protected ChatImage(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        url = in.readString();
        preview = in.readString();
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


    @Override
    public ChatImage clone() {
        ChatImage clone = null;
        try {
            clone = (ChatImage) super.clone();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return clone;
    }

}
