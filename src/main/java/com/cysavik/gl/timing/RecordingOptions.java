package com.cysavik.gl.timing;

/** Options of one recording; frames are taken only while enabled. */
public class RecordingOptions {
    public volatile boolean enabled = true;
}
