package com.cysavik.gl.timing;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

/**
 * Writes the tracks of its encoders into one MP4 file. The file is started once every encoder
 * has added its track and finished once every encoder has stopped.
 */
public class MediaMuxerWrapper {
    public final String outputPath;
    /** The MediaRecorder.AudioSource the audio encoder records from. */
    public final int audioSource;
    private final MediaMuxer muxer;
    private final List<MediaEncoder> encoders = new ArrayList<>();
    private int addedTracks;
    private int runningEncoders;
    private boolean started;
    private boolean released;

    public MediaMuxerWrapper(String outputPath, int audioSource) throws IOException {
        this(outputPath, audioSource, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    protected MediaMuxerWrapper(String outputPath, int audioSource, int format) throws IOException {
        this.outputPath = outputPath;
        this.audioSource = audioSource;
        this.muxer = new MediaMuxer(outputPath, format);
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        if (started) {
            throw new IllegalStateException("muxer already started");
        }
        encoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : snapshot()) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        List<MediaEncoder> list = snapshot();
        synchronized (this) {
            runningEncoders = list.size();
        }
        for (MediaEncoder encoder : list) {
            encoder.startRecording();
        }
    }

    /**
     * Stops every encoder, waits for them to end and finishes the file. Emits the file's path on
     * a background thread.
     */
    public Flowable<String> stopRecording() {
        final List<MediaEncoder> list = snapshot();
        for (MediaEncoder encoder : list) {
            encoder.stopRecording();
        }
        return Flowable.fromCallable(() -> {
            for (MediaEncoder encoder : list) {
                encoder.awaitStopped();
            }
            release();
            return outputPath;
        }).subscribeOn(Schedulers.io()).cache();
    }

    /** Drops the recording at once: encoders stop and the muxer is released. */
    public void release() {
        for (MediaEncoder encoder : snapshot()) {
            encoder.stopRecording();
        }
        synchronized (this) {
            if (released) return;
            released = true;
            try {
                if (started) {
                    muxer.stop();
                }
            } catch (IllegalStateException ignored) {
                // nothing was written
            } finally {
                started = false;
                muxer.release();
            }
        }
    }

    private synchronized List<MediaEncoder> snapshot() {
        return new ArrayList<>(encoders);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    synchronized int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("muxer already started");
        }
        int track = muxer.addTrack(format);
        addedTracks++;
        if (addedTracks == encoders.size()) {
            muxer.start();
            started = true;
            notifyAll();
        }
        return track;
    }

    /** Waits until every track is added; false when the muxer was released meanwhile. */
    synchronized boolean awaitStart() throws InterruptedException {
        while (!started && !released) {
            wait(100);
        }
        return started;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started && !released) {
            muxer.writeSampleData(track, data, info);
        }
    }

    synchronized void onEncoderStopped() {
        runningEncoders--;
        notifyAll();
    }
}
