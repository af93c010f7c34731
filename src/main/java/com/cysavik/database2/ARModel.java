package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysavik.database1.Animation;
import com.telrorix.effects.model.EffectItem;
import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "ARMODEL".
 */
public class ARModel implements Parcelable, EffectItem {

    @SerializedName("id")
    protected Long id;
    @SerializedName("name")
    protected String name;
    @SerializedName("file_url")
    protected String file_url;
    @SerializedName("preview")
    protected String preview;
    @SerializedName("created")
    protected String created;
    @SerializedName("updated")
    protected String updated;
    @SerializedName("position")
    protected int position;

    public ARModel() {
    }

    public ARModel(Long id) {
        this.id = id;
    }

    public ARModel(Long id, String name, String file_url, String preview, String created, String updated, int position) {
        this.id = id;
        this.name = name;
        this.file_url = file_url;
        this.preview = preview;
        this.created = created;
        this.updated = updated;
        this.position = position;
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

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /** Milliseconds, kept as their decimal text like the rest of the row. */
    public void setCreated(long created) {
        this.created = String.valueOf(created);
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setUpdated(long updated) {
        this.updated = String.valueOf(updated);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

    /** Set while the editor shows this model as not selectable; not stored. */
    protected transient boolean disabled;

    @Override
    public long getItemId() {
        return id != null ? id : 0L;
    }

    /** AR models are type 3 of the editor's effect list. */
    @Override
    public int getItemType() {
        return 3;
    }

    @Override
    public ARModel getArModel() {
        return this;
    }

    @Override
    public String getArAnimation() {
        return null;
    }

    @Override
    public Animation getVideoEffect() {
        return null;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(file_url);
        dest.writeString(preview);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeInt(position);
    }

    protected ARModel(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        file_url = in.readString();
        preview = in.readString();
        created = in.readString();
        updated = in.readString();
        position = in.readInt();
    }

    public static final Creator<ARModel> CREATOR = new Creator<ARModel>() {
        @Override
        public ARModel createFromParcel(Parcel in) {
            return new ARModel(in);
        }

        @Override
        public ARModel[] newArray(int size) {
            return new ARModel[size];
        }
    };

}
