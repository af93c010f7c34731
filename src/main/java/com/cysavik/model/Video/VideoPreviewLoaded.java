package com.cysavik.model.Video;

/**
 * Preview load state: none, fully, partially or failed; VideoMetadata defaults to NONE.
 */
public enum VideoPreviewLoaded {
    NONE, FULLY, PARTIALLY, ERROR_LOADING
}
