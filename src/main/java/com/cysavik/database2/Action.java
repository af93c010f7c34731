package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "ACTION".
 */
public class Action implements Parcelable {

    protected Long _id;
    @SerializedName("text")
    protected String text;
    @SerializedName("link")
    protected String link;
    @SerializedName("target")
    protected String target;

    public Action() {
    }

    public Action(Long _id) {
        this._id = _id;
    }

    public Action(Long _id, String text, String link, String target) {
        this._id = _id;
        this.text = text;
        this.link = link;
        this.target = target;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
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
        dest.writeValue(_id);
        dest.writeString(text);
        dest.writeString(link);
        dest.writeString(target);
    }

    protected Action(Parcel in) {
        _id = (Long) in.readValue(Long.class.getClassLoader());
        text = in.readString();
        link = in.readString();
        target = in.readString();
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

}
