package com.cysavik.gl.timing;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One track of a recording: a MediaCodec encoder whose output a thread of its own drains into
 * the muxer until the end of the stream.
 */
public abstract class MediaEncoder implements Runnable {
    private static final long TIMEOUT_US = 10000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper muxer;
    protected final MediaEncoderListener encoderListener;
    protected final String name;
    protected MediaCodec codec;
    protected volatile boolean capturing;
    protected volatile boolean endOfStreamRequested;
    public volatile Throwable error;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private Thread thread;
    private int trackIndex = -1;
    private long lastPresentationTimeUs;

    protected MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, String name) {
        this.muxer = muxer;
        this.encoderListener = listener;
        this.name = name;
        muxer.addEncoder(this);
    }

    /** Configures the codec; ends by telling the listener it is prepared. */
    abstract void prepare() throws IOException;

    protected void notifyPrepared() {
        if (encoderListener != null) {
            encoderListener.onPrepared(this);
        }
    }

    void startRecording() {
        capturing = true;
        thread = new Thread(this, name);
        thread.start();
    }

    void stopRecording() {
        if (!capturing) {
            stopped.countDown();
            return;
        }
        capturing = false;
        endOfStreamRequested = true;
        signalEndOfInput();
    }

    void awaitStopped() throws InterruptedException {
        stopped.await(5, TimeUnit.SECONDS);
    }

    /** Tells the codec no more input follows. */
    protected abstract void signalEndOfInput();

    @Override
    public void run() {
        try {
            drainUntilEnd();
        } catch (Exception e) {
            error = e;
        } finally {
            release();
            muxer.onEncoderStopped();
            if (encoderListener != null) {
                encoderListener.onStopped(this);
            }
            stopped.countDown();
        }
    }

    protected void drainUntilEnd() throws InterruptedException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                continue;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                trackIndex = muxer.addTrack(format);
                if (!muxer.awaitStart()) {
                    return;
                }
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffers()[index];
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // the config went into the track's format
                    info.size = 0;
                }
                if (info.size != 0 && trackIndex >= 0) {
                    if (info.presentationTimeUs < lastPresentationTimeUs) {
                        info.presentationTimeUs = lastPresentationTimeUs;
                    }
                    lastPresentationTimeUs = info.presentationTimeUs;
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(trackIndex, data, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    protected void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
            codec = null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
