package com.cysavik.model.Video;

/**
 * Empty marker interface shared by TrimRange, TrimView and PreviewControls.
 */
public interface Trimmable {
}
