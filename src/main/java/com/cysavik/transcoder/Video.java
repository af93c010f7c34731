/*
 * Holds an output video's size, rotation matrix, target file and a list of Stream tracks. Samples
 * are routed to a track by the index that addTrack returned.
 */
package com.cysavik.transcoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.util.ArrayList;

@TargetApi(16)
public class Video {
    private int width;
    private int height;

    private Matrix matrix = Matrix.ROTATE_0;
    private ArrayList<Stream> streams = new ArrayList<>();
    private File file;

    public Matrix getMatrix() {
        return matrix;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Only 0, 90, 180 and 270 change the matrix. Any other value, such as 45, keeps the previous
     * matrix, which starts as ROTATE_0.
     */
    public void setRotation(int matrixInfo) {
        if (matrixInfo == 0) {
            matrix = Matrix.ROTATE_0;
        } else if (matrixInfo == 90) {
            matrix = Matrix.ROTATE_90;
        } else if (matrixInfo == 180) {
            matrix = Matrix.ROTATE_180;
        } else if (matrixInfo == 270) {
            matrix = Matrix.ROTATE_270;
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ArrayList<Stream> getStreams() {
        return streams;
    }

    public File getFile() {
        return file;
    }

    public void addSample(int trackIndex, long pt, MediaCodec.BufferInfo bufferInfo) throws Exception {
        // An index outside the list, such as -1 or streams.size(), drops the sample without an
        // error.
        if (trackIndex < 0 || trackIndex >= streams.size()) return;
        Stream stream = streams.get(trackIndex);
        stream.addSample(pt, bufferInfo);
    }

    public int addTrack(MediaFormat mediaFormat, boolean isAudio) throws Exception {
        // Each Stream gets its list position as its id, so the returned index equals that id; the
        // first track gets 0.
        streams.add(new Stream(streams.size(), mediaFormat, isAudio));
        return streams.size() - 1;
    }
}
