package com.cysavik.model.Video;

/**
 * Classifies a video as short, normal or unknown; VideoMetadata defaults to UNKNOWN.
 */
public enum VideoMetadataType {
    SHORT,
    NORMAL,
    UNKNOWN
}
