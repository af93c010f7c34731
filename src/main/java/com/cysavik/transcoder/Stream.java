package com.cysavik.transcoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * One track of a Video being written: its format and the table of its samples (offset in the
 * data, size, whether it is a sync frame) with the duration of each sample in the track's time
 * scale (90 kHz for video, the sample rate for audio).
 */
@TargetApi(16)
public class Stream {

    public static final class Sample {
        public final long offset;
        public final long size;

        Sample(long offset, long size) {
            this.offset = offset;
            this.size = size;
        }
    }

    private final int index;
    private final MediaFormat format;
    private final boolean isAudio;
    private final int timeScale;
    private final List<Sample> samples = new ArrayList<>();
    private final List<Long> sampleDurations = new ArrayList<>();
    private final List<Integer> syncSamples = new ArrayList<>();
    private long lastPresentationTimeUs = -1;
    private long duration;
    private long dataOffset;

    public Stream(int index, MediaFormat format, boolean isAudio) {
        this.index = index;
        this.format = format;
        this.isAudio = isAudio;
        this.timeScale = isAudio && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 90000;
    }

    /**
     * Records one sample that follows the previous ones in the data; pt is the data offset at
     * which it was written. Its duration is the time since the previous sample.
     */
    public void addSample(long pt, MediaCodec.BufferInfo bufferInfo) {
        boolean isSync = !isAudio && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
        samples.add(new Sample(pt, bufferInfo.size));
        dataOffset = pt + bufferInfo.size;
        if (isSync) {
            syncSamples.add(samples.size());
        }
        long delta = lastPresentationTimeUs < 0 ? 0 : bufferInfo.presentationTimeUs - lastPresentationTimeUs;
        lastPresentationTimeUs = bufferInfo.presentationTimeUs;
        long scaled = (delta * timeScale + 500000L) / 1000000L;
        if (!sampleDurations.isEmpty() || delta > 0) {
            sampleDurations.add(scaled);
        }
        duration += scaled;
    }

    public int getIndex() {
        return index;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public boolean isAudio() {
        return isAudio;
    }

    public int getTimeScale() {
        return timeScale;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public List<Long> getSampleDurations() {
        return sampleDurations;
    }

    public List<Integer> getSyncSamples() {
        return syncSamples;
    }

    public long getDuration() {
        return duration;
    }

    public long getDataOffset() {
        return dataOffset;
    }
}
