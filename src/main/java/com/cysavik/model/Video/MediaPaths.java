/*
 * Plain holder for a source Uri, a target Uri and path strings.
 */
package com.cysavik.model.Video;

import android.net.Uri;

public final class MediaPaths {
    public Uri sourceUri;
    public Uri targetUri;
    public String[] paths;
}
