package com.cysavik.gl.timing;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import io.reactivex.subjects.PublishSubject;


/**
 * The audio track of a recording: either AAC encoded from the muxer's audio source (the mic), or
 * copied from the audio track of a source file.
 */
public class AudioEncoder extends MediaEncoder {
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int FRAME_BYTES = 2048;

    /** Told how far (in microseconds) the copied audio has got. */
    public interface ProgressListener {
        void onProgress(long elapsedTimeUs);
    }

    public volatile ProgressListener listener;
    /** Told true once the source's audio has been copied to its end. */
    public volatile PublishSubject<Boolean> stopTrigger;
    private final String sourcePath;
    private MediaExtractor extractor;
    private int sourceTrack = -1;
    private AudioRecord audioRecord;
    private Thread captureThread;

    public AudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, String name) {
        super(muxer, listener, name);
        this.sourcePath = null;
    }

    public AudioEncoder(MediaMuxerWrapper muxer, String sourcePath) {
        super(muxer, null, "AudioEncoder " + sourcePath);
        this.sourcePath = sourcePath;
    }

    @Override
    void prepare() throws IOException {
        if (sourcePath != null) {
            extractor = new MediaExtractor();
            extractor.setDataSource(sourcePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    sourceTrack = i;
                    break;
                }
            }
            if (sourceTrack < 0) {
                throw new IOException("No audio track in " + sourcePath);
            }
            extractor.selectTrack(sourceTrack);
        } else {
            MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        }
        notifyPrepared();
    }

    @Override
    void startRecording() {
        super.startRecording();
        if (codec != null) {
            captureThread = new Thread(this::capture, name + " capture");
            captureThread.start();
        }
    }

    /** Reads the mic into the codec until the stop, then queues the end of the stream. */
    private void capture() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = Math.max(minBuffer, FRAME_BYTES) * 4;
        try {
            audioRecord = new AudioRecord(muxer.audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            long startNanos = System.nanoTime();
            byte[] pcm = new byte[FRAME_BYTES];
            while (capturing) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read > 0) {
                    queue(pcm, read, (System.nanoTime() - startNanos) / 1000L, 0);
                }
            }
            queue(pcm, 0, (System.nanoTime() - startNanos) / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } catch (Exception e) {
            error = e;
            try {
                queue(new byte[0], 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } catch (Exception ignored) {
            }
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                }
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    private void queue(byte[] data, int length, long presentationTimeUs, int flags) {
        MediaCodec c = codec;
        if (c == null) return;
        int index;
        do {
            index = c.dequeueInputBuffer(10000);
        } while (index < 0 && (capturing || flags != 0));
        if (index < 0) return;
        ByteBuffer input = c.getInputBuffers()[index];
        input.clear();
        input.put(data, 0, length);
        c.queueInputBuffer(index, 0, length, presentationTimeUs, flags);
    }

    @Override
    protected void signalEndOfInput() {
        // the capture loop sees capturing == false and queues the end itself
    }

    @Override
    protected void drainUntilEnd() throws InterruptedException {
        if (extractor == null) {
            super.drainUntilEnd();
            return;
        }
        // copy the source's samples as they are
        int track = muxer.addTrack(extractor.getTrackFormat(sourceTrack));
        if (!muxer.awaitStart()) return;
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!endOfStreamRequested) {
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                PublishSubject<Boolean> trigger = stopTrigger;
                if (trigger != null) {
                    trigger.onNext(true);
                }
                break;
            }
            info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            ProgressListener l = listener;
            if (l != null) {
                l.onProgress(info.presentationTimeUs);
            }
            extractor.advance();
        }
    }

    @Override
    protected void release() {
        super.release();
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
