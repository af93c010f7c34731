/*
 * Mutable description of a video: Uri, duration, size, rotation, classification, preview load
 * state, thumbnail frames, playback position and bitrate.
 */
package com.cysavik.model.Video;

import android.net.Uri;

import java.util.ArrayList;

public final class VideoMetadata {

    public Uri uri;
    public long duration;
    public int height;
    public int width;
    public int rotation;
    public VideoMetadataType metadataType;
    public VideoPreviewLoaded previewLoaded;
    public ArrayList<ThumbnailFrame> frames;
    public long position;
    public int bitrate;

    public VideoMetadata() {
        duration = 0;
        // -1 marks height, width and rotation as not yet known, while duration and position start
        // at 0.
        height = -1;
        width = -1;
        rotation = -1;
        metadataType = VideoMetadataType.UNKNOWN;
        previewLoaded = VideoPreviewLoaded.NONE;
        position = 0;
    }

    /**
     * Copies every field except frames, which stays null in the copy instead of sharing the
     * source's list.
     */
    public VideoMetadata(VideoMetadata source) {
        uri = source.uri;
        duration = source.duration;
        height = source.height;
        width = source.width;
        rotation = source.rotation;
        metadataType = source.metadataType;
        previewLoaded = source.previewLoaded;
        position = source.position;
        bitrate = source.bitrate;
    }
}
