package com.cysavik.asynctask;

import android.net.Uri;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.model.Video.MediaPaths;

import java.util.Locale;

/**
 * Builds the source and target of a video job (trim to a range, or take one thumbnail frame) with
 * the matching ffmpeg arguments. Targets are new files in the app's private media dir.
 */
public final class VideoCommandBuilder {

    private VideoCommandBuilder() {
    }

    /**
     * @param startMs  where the kept range starts, in milliseconds from the beginning
     * @param lengthMs how long the kept range is, in milliseconds
     */
    public static MediaPaths buildTrimCommand(Uri source, long startMs, long lengthMs) {
        MediaPaths paths = new MediaPaths();
        paths.sourceUri = source;
        paths.targetUri = Uri.fromFile(MediaStorage.getMediaFile("trim_" + System.currentTimeMillis() + ".mp4"));
        paths.paths = new String[]{"-y", "-ss", seconds(startMs), "-i", source.getPath(),
                "-t", seconds(lengthMs), "-c", "copy", paths.targetUri.getPath()};
        return paths;
    }

    public static MediaPaths buildThumbnailCommand(Uri source) {
        MediaPaths paths = new MediaPaths();
        paths.sourceUri = source;
        paths.targetUri = Uri.fromFile(MediaStorage.getMediaFile("thumb_" + System.currentTimeMillis() + ".jpg"));
        paths.paths = new String[]{"-y", "-i", source.getPath(), "-vframes", "1", paths.targetUri.getPath()};
        return paths;
    }

    private static String seconds(long ms) {
        return String.format(Locale.US, "%.3f", ms / 1000.0);
    }
}
