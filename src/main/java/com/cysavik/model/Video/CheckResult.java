/*
 * Parcelable record of a video check: flags for validity, compression, trimming and length, the
 * trim type, and start and end times and indices. The public constructor sets the times and
 * indices to -1 and leaves trimType null.
 */
package com.cysavik.model.Video;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckResult implements Parcelable {
    public boolean isValid;
    public boolean isCompressed;
    public boolean isTrimmed;
    public boolean isLong;
    public boolean isShort;
    public VideoTrimCheckType trimType;
    public long startTime;
    public long endTime;
    public int startIndex;
    public int endIndex;

    public CheckResult() {
        startTime = -1;
        endTime = -1;
        startIndex = -1;
        endIndex = -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0, because the reading constructor compares
        // each byte with 1.
        dest.writeByte((byte)(isValid ? 1 : 0));
        dest.writeByte((byte)(isCompressed ? 1 : 0));
        dest.writeByte((byte)(isTrimmed ? 1 : 0));
        dest.writeByte((byte)(isLong ? 1 : 0));
        dest.writeByte((byte)(isShort ? 1 : 0));
        // trimType must be set before writing, since ordinal() on null throws; it is read back
        // through getValueByOrdinal.
        dest.writeInt(trimType.ordinal());
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(startIndex);
        dest.writeInt(endIndex);
    }

    public static final Creator<CheckResult> CREATOR =
            new Creator<CheckResult>() {
                @Override
                public CheckResult createFromParcel(Parcel p) {
                    return new CheckResult(p);
                }

                @Override
                public CheckResult[] newArray(int size) {
                    return new CheckResult[size];
                }
            };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misreads every later field.
     */
    private CheckResult(Parcel p) {
        isValid = p.readByte() == 1;
        isCompressed = p.readByte() == 1;
        isTrimmed = p.readByte() == 1;
        isLong = p.readByte() == 1;
        isShort = p.readByte() == 1;
        trimType = VideoTrimCheckType.getValueByOrdinal(p.readInt());
        startTime = p.readLong();
        endTime = p.readLong();
        startIndex = p.readInt();
        endIndex = p.readInt();
    }
}
