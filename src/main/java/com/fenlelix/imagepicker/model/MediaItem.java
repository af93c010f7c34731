/*
 * One photo or video from the media store; the same class also serves as an album header, where
 * count holds the number of items in that album.
 */
package com.fenlelix.imagepicker.model;

import android.net.Uri;

/**
 * Фото или видео
 */
public final class MediaItem implements Cloneable {
    public int count;
    public Uri uri;
    public boolean checked;
    public int duration;
    public String albumName = "";
    public boolean albumHeader;
    public boolean video;

    public MediaItem(Uri uri, int duration, String albumName, boolean video) {
        super();
        this.uri = uri;
        this.duration = duration;
        this.albumName = albumName;
        this.albumHeader = false;
        this.video = video;
    }

    /**
     * Shallow copy through Object.clone, so a header made from an item shares its Uri and album
     * name.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
