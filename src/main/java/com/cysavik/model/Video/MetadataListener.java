/*
 * Single-method listener handed a VideoMetadata once it is loaded.
 */
package com.cysavik.model.Video;

public interface MetadataListener {

    void onMetadataLoaded(VideoMetadata metadata);
}
