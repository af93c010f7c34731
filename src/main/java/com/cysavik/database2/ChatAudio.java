/*
 * Makes ChatAudio parcelable and cloneable. writeToParcel and the private Parcel constructor
 * handle id, file URL, creation time and duration in the same order, and both must keep that
 * order.
 */
package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysavik.app.CysavikApp;

public class ChatAudio extends ChatAudioBase implements Parcelable, Cloneable {
    public ChatAudio() {
    }

    public ChatAudio(Long id) {
        super(id);
    }

    public ChatAudio(Long id, String file_url, String creation_time, double duration) {
        super(id, file_url, creation_time, duration);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type, so a null id survives the round trip and
        // readValue returns null for it.
        dest.writeValue(id);
        dest.writeString(file_url);
        dest.writeString(creation_time);
        dest.writeDouble(duration);
    }

    public static final Creator<ChatAudio> CREATOR = new Creator() {
        public ChatAudio createFromParcel(Parcel source) {
            return new ChatAudio(source);
        }

        public ChatAudio[] newArray(int size) {
            return new ChatAudio[size];
        }
    };

    private ChatAudio(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        file_url = in.readString();
        creation_time = in.readString();
        duration = in.readDouble();
    }

    @Override
    public ChatAudio clone() {
        // If super.clone fails, the exception is reported as non-fatal and null is returned.
        ChatAudio clone = null;
        try {
            clone = (ChatAudio) super.clone();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return clone;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
