package com.cysavik.model.Video;

import android.net.Uri;

/**
 * Mutable Trimmable holding a Uri with start and end times.
 */
public final class TrimRange implements Trimmable {
    public Uri uri;
    public long startTime;
    public long endTime;
}
