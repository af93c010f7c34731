/*
 * Serializable pair of a sticker name and a usage count; the name is fixed at construction while
 * the count can be changed in place.
 */
package com.cysavik.model;

import java.io.Serializable;

public class StickerStatistics implements Serializable {
    private final String mNameSticker;
    private int mCountOfUsing;

    public StickerStatistics(final String sticker, final int countOfUsing) {
        mNameSticker = sticker;
        mCountOfUsing = countOfUsing;
    }

    public String getNameSticker() {
        return mNameSticker;
    }

    public int getCountOfUsing() {
        return mCountOfUsing;
    }

    public void setCountOfUsing(int countOfUsing) {
        mCountOfUsing = countOfUsing;
    }
}
