/*
 * One thumbnail bitmap with its start and end milliseconds and a scale.
 */
package com.cysavik.model.Video;

import android.graphics.Bitmap;

public final class ThumbnailFrame {
    public Bitmap bitmap;
    public long startMs;
    public long endMs;
    public float scale;
}
