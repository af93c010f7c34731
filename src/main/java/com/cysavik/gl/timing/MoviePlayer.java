package com.cysavik.gl.timing;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import io.reactivex.subjects.PublishSubject;


/**
 * Decodes the video track of a file onto a surface, frame by frame, paced by a FramePacer that
 * gets each frame's presentation time after it is released to the surface.
 */
public class MoviePlayer {
    private final File sourceFile;
    private final Surface outputSurface;
    private final FramePacer framePacer;
    public volatile boolean loopMode;
    public volatile boolean stopRequested;

    public MoviePlayer(File sourceFile, Surface outputSurface, FramePacer framePacer) throws IOException {
        if (!sourceFile.canRead()) {
            throw new IOException("Unable to read " + sourceFile);
        }
        this.sourceFile = sourceFile;
        this.outputSurface = outputSurface;
        this.framePacer = framePacer;
    }

    private static int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /** Plays the clip (again and again in loop mode) until it ends or a stop is requested. */
    public void play() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(sourceFile.toString());
            int track = selectVideoTrack(extractor);
            if (track < 0) {
                throw new IOException("No video track in " + sourceFile);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, outputSurface, null, 0);
            decoder.start();
            decode(extractor, track, decoder);
        } finally {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (IllegalStateException ignored) {
                }
                decoder.release();
            }
            extractor.release();
        }
    }

    private void decode(MediaExtractor extractor, int track, MediaCodec decoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        while (!outputDone) {
            if (stopRequested) {
                return;
            }
            if (!inputDone) {
                int inIndex = decoder.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffers()[inIndex];
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int outIndex = decoder.dequeueOutputBuffer(info, 10000);
            if (outIndex >= 0) {
                boolean render = info.size != 0;
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                decoder.releaseOutputBuffer(outIndex, render);
                if (render && framePacer != null) {
                    framePacer.onTick(info.presentationTimeUs * 1000L);
                }
                if (end) {
                    if (loopMode && !stopRequested) {
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        decoder.flush();
                        inputDone = false;
                        if (framePacer != null) framePacer.reset();
                    } else {
                        outputDone = true;
                    }
                }
            }
        }
    }

    /** Runs a player on its own thread. */
    public static class PlayerTask implements Runnable {
        public final MoviePlayer player;
        public volatile boolean loopMode;
        public Thread thread;
        public volatile Throwable error;
        /** Told true once the clip has played to its end (not when stopped). */
        public volatile PublishSubject<Boolean> stopTrigger;

        public PlayerTask(MoviePlayer player) {
            this.player = player;
        }

        @Override
        public void run() {
            try {
                player.play();
                PublishSubject<Boolean> trigger = stopTrigger;
                if (trigger != null && !player.stopRequested) {
                    trigger.onNext(true);
                }
            } catch (Exception e) {
                error = e;
            } finally {
                player.outputSurface.release();
            }
        }
    }
}
