package com.cysavik.gl.timing;

import com.cysavik.api.storage.MediaStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File names and video sizes for recordings: generated names for saved and shared media, and the
 * encoder sizes (even, at most 720 x 1280 in the frame's orientation).
 */
public final class ArFileNaming {
    private static final int MAX_SHORT_SIDE = 720;
    private static final int MAX_LONG_SIDE = 1280;

    private ArFileNaming() {
    }

    public static final class Size {
        public final float width;
        public final float height;

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class FittedSize {
        public final float width;
        public final float height;

        public FittedSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public static String generateFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** A file named name + extension in the folder, which is made when missing. */
    public static File getOutputMediaFile(String folder, String extension, String name) {
        File dir = new File(folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name + extension);
    }

    /** A new .mp4 in the video cache folder. */
    public static File getCacheFile() {
        return getOutputMediaFile(MediaStorage.VIDEO_DIR + "cache/", ".mp4", generateFileName());
    }

    public static String photoShareName() {
        return "share_" + generateFileName() + ".jpg";
    }

    public static String videoShareName() {
        return "share_" + generateFileName() + ".mp4";
    }

    public static String photoSaveName() {
        return "IMG_" + generateFileName() + ".jpg";
    }

    public static String videoSaveName() {
        return "VID_" + generateFileName() + ".mp4";
    }

    private static int even(double value) {
        int v = (int) Math.round(value);
        return Math.max(2, v - (v % 2));
    }

    /** Fits width x height into 720 x 1280 (or 1280 x 720 for landscape), keeping the aspect. */
    public static FittedSize computeFittedSize(int width, int height) {
        boolean portrait = height >= width;
        double maxW = portrait ? MAX_SHORT_SIDE : MAX_LONG_SIDE;
        double maxH = portrait ? MAX_LONG_SIDE : MAX_SHORT_SIDE;
        double scale = Math.min(1.0, Math.min(maxW / width, maxH / height));
        return new FittedSize(even(width * scale), even(height * scale));
    }

    /** The recording size for a screen of the given size. */
    public static Size getVideoSize(int screenWidth, int screenHeight) {
        FittedSize fitted = computeFittedSize(screenWidth, screenHeight);
        return new Size(fitted.width, fitted.height);
    }

    /**
     * The camera recording size: 720 x 1280 times scale, turned to landscape for a rotation of
     * 90 or 270 degrees.
     */
    public static Size computeSize(float rotationDegrees, float scale) {
        float s = scale > 0 ? scale : 1f;
        int w = even(MAX_SHORT_SIDE * s);
        int h = even(MAX_LONG_SIDE * s);
        int r = ((Math.round(rotationDegrees) % 360) + 360) % 360;
        if (r == 90 || r == 270) {
            return new Size(h, w);
        }
        return new Size(w, h);
    }
}
