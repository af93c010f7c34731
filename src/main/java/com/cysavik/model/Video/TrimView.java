package com.cysavik.model.Video;

/**
 * Trimmable playback surface that can start, stop and seek in milliseconds.
 */
public interface TrimView extends Trimmable {

    void start();

    void seekTo(int msec);

    void stop();
}
