package com.cysavik.gl.timing;

import android.media.MediaRecorder;

import java.io.IOException;

/** A muxer for a given container format, whose audio comes from a file rather than the mic. */
public class Muxer extends MediaMuxerWrapper {
    public Muxer(String outputPath, int format) throws IOException {
        super(outputPath, MediaRecorder.AudioSource.DEFAULT, format);
    }
}
