/*
 * Carries one sticker plus a list of further stickers so the pair can pass through a Parcel. The
 * single-sticker constructor starts the list empty rather than null. writeToParcel writes the
 * sticker first and then the list, and the Parcel constructor reads them back in that same order,
 * so the two must stay in step.
 */
package com.cysavik.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.cysavik.database2.Sticker;

import java.util.ArrayList;
import java.util.List;

public class PredictionData implements Parcelable {

    @NonNull
    public Sticker sticker;
    @NonNull
    public List<Sticker> stickers;

    public PredictionData(@NonNull Sticker sticker, @NonNull List<Sticker> stickers) {
        this.sticker = sticker;
        this.stickers = stickers;
    }

    public PredictionData(@NonNull Sticker sticker) {
        this.sticker = sticker;
        this.stickers = new ArrayList<>();
    }

    protected PredictionData(Parcel in) {
        sticker = in.readParcelable(Sticker.class.getClassLoader());
        stickers = in.createTypedArrayList(Sticker.CREATOR);
    }

    @Override
    public int describeContents() {
        // Zero tells Android the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(sticker, flags);
        dest.writeTypedList(stickers);
    }

    public static final Creator<PredictionData> CREATOR = new Creator<PredictionData>() {
        @Override
        public PredictionData createFromParcel(Parcel in) {
            return new PredictionData(in);
        }

        @Override
        public PredictionData[] newArray(int size) {
            return new PredictionData[size];
        }
    };
}
