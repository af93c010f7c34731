/*
 * Gathers video data for the trim screen and for chat. loadMetadata reads duration, bitrate and
 * size with MediaMetadataRetriever and samples the first window of thumbnails, and extendPreview
 * appends the next window. Both methods track progress through metadata.position and
 * previewLoaded. A window spans at most 18,000,000 ms from position and is sampled every step ms
 * by extractFrames. checkVideo probes a file in the background for its callback, calculateStep
 * chooses the step, and the thumbnail methods write previews into the image loader's disk cache.
 */
package com.cysavik.util.video;

import com.cysavik.model.Video.MetadataListener;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.VideoCommandBuilder;
import com.cysavik.model.Video.CheckResult;
import com.cysavik.model.Video.CheckResultCallback;
import com.cysavik.model.Video.ThumbnailFrame;
import com.cysavik.model.Video.VideoMetadata;
import com.cysavik.model.Video.VideoMetadataType;
import com.cysavik.model.Video.VideoPreviewLoaded;
import com.cysavik.model.Video.VideoTrimCheckType;
import com.cysavik.util.CysavikAsyncTask;
import com.cysavik.util.chat.ChatMessages;

import java.io.File;
import java.util.ArrayList;

/**
 * Вспомогательный класс для работы с данными видео.
 */
public final class VideoUtils {

    /**
     * Догружает следующую порцию кадров превью, начиная с текущей позиции.
     */
    static VideoMetadata extendPreview(VideoMetadata metadata, int step) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // If the source cannot be opened, the input metadata is returned unchanged, with no
            // new frames and no change to position.
            retriever.setDataSource(metadata.uri.toString());
        } catch (IllegalArgumentException | SecurityException ex) {
            CysavikApp.reportNonFatal(ex);
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            return metadata;
        }

        // newData.frames is replaced below by a new list, so metadata.frames is only read.
        VideoMetadata newData = new VideoMetadata(metadata);

        // Samples from newData.position, which the previous call left at the end of its window.
        ArrayList<ThumbnailFrame> newFrames = extractFrames(retriever, newData, false, step);

        // теперь вставим существующие кадры в начало списка
        for (int a = 0; a < metadata.frames.size(); a++) {
            // Inserting each old frame at its own index puts them, in order, ahead of the new
            // ones: old [a, b] and new [c] give [a, b, c].
            newFrames.add(a, metadata.frames.get(a));
        }

        newData.frames = newFrames;

        // With duration 20,000,000 and position 0, this gives PARTIALLY and position 18,000,000;
        // the next call sees 2,000,000 left and gives FULLY.
        if (newData.duration - newData.position > 18000000L) {
            newData.previewLoaded = VideoPreviewLoaded.PARTIALLY;
            newData.position += 18000000L;
        } else {
            newData.previewLoaded = VideoPreviewLoaded.FULLY;
            newData.position = newData.duration;
        }

        try { retriever.release(); } catch (java.io.IOException ignored) { }
        return newData;
    }

    /**
     * Загружает метаданные видео и первую порцию кадров превью.
     */
    static VideoMetadata loadMetadata(Uri uri, boolean getFirstFrameOnly, int step) {

        // Each early return below releases the retriever before returning null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(uri.toString());
        } catch (RuntimeException ex) {
            CysavikApp.reportNonFatal(ex);
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            return null;
        }

        // Check if it's a video
        String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        // Anything without a video track, audio-only files included, returns null.
        if (!"yes".equalsIgnoreCase(hasVideo)) {
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            return null;
        }

        String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (durStr == null) {
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            return null;
        }

        long duration;
        try {
            // An unparseable duration becomes -1, so the single check below rejects it.
            duration = Long.parseLong(durStr);
        } catch (NumberFormatException ex) {
            CysavikApp.reportNonFatal(ex);
            duration = -1;
        }

        if (duration == -1) {
            try { retriever.release(); } catch (java.io.IOException ignored) { }
            return null;
        }

        VideoMetadata metadata = new VideoMetadata();
        metadata.uri = uri;
        metadata.duration = duration;
        // Videos under 10,000 ms are SHORT.
        if (duration < 10000) {
            metadata.metadataType = VideoMetadataType.SHORT;
        } else {
            metadata.metadataType = VideoMetadataType.NORMAL;
        }

        // Get video bitrate and size
        String keyBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String keyWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String keyHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

        try {
            // Reopens the source and decodes one frame; its pixel size replaces the reported width
            // and height. If that fails, the reported values stay.
            retriever.setDataSource(uri.toString());
            Bitmap bitmap = retriever.getFrameAtTime();
            keyWidth = String.valueOf(bitmap.getWidth());
            keyHeight = String.valueOf(bitmap.getHeight());
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        // Each value is parsed on its own, and a missing or malformed one leaves that field as
        // constructed.
        if (keyBitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(keyBitrate);
            } catch (NumberFormatException ex) {
                CysavikApp.reportNonFatal(ex);
            }
        }

        if (keyWidth != null) {
            try {
                metadata.width = Integer.parseInt(keyWidth);
            } catch (NumberFormatException ex) {
                CysavikApp.reportNonFatal(ex);
            }
        }

        if (keyHeight != null) {
            try {
                metadata.height = Integer.parseInt(keyHeight);
            } catch (NumberFormatException ex) {
                CysavikApp.reportNonFatal(ex);
            }
        }


        metadata.frames = extractFrames(retriever, metadata, getFirstFrameOnly, step);
        // No decodable frame marks ERROR_LOADING and leaves position untouched; otherwise position
        // moves to the end of the first window or the duration.
        if (metadata.frames.size() == 0) {
            metadata.previewLoaded = VideoPreviewLoaded.ERROR_LOADING;
        } else if (duration > 18000000L) {
            metadata.previewLoaded = VideoPreviewLoaded.PARTIALLY;
            metadata.position = 18000000L;
        } else {
            metadata.previewLoaded = VideoPreviewLoaded.FULLY;
            metadata.position = duration;
        }

        try { retriever.release(); } catch (java.io.IOException ignored) { }
        return metadata;
    }

    /**
     * Извлекает кадры превью с заданным шагом, начиная с текущей позиции.
     */
    private static ArrayList<ThumbnailFrame> extractFrames(MediaMetadataRetriever retriever,
                                                           VideoMetadata metadata, boolean getFirstFrameOnly, int step) {
        // Portrait only when both sizes are known (not -1) and height exceeds width; thumbnails
        // are then 80x120 instead of 120x80.
        boolean needFlip = metadata.height != -1 &&
                metadata.width != -1 &&
                metadata.height > metadata.width;
        int thumbWidth = (needFlip ? 80 : 120);
        int thumbHeight = (needFlip ? 120 : 80);

        ArrayList<ThumbnailFrame> thumbnails = new ArrayList<>(20);

        // The window ends one full window past position, or at the duration if less remains.
        long end = metadata.duration - metadata.position > 18000000L ?
                (metadata.position + 18000000L) : metadata.duration;

        for (long pos = metadata.position; pos < end; pos += step) {
            // pos is in ms and getFrameAtTime takes microseconds; a frame that fails to decode is
            // skipped, leaving a gap between startMs values.
            Bitmap bitmap = retriever.getFrameAtTime(pos * 1000);
            if (bitmap == null) {
                continue;
            }
            ThumbnailFrame frame = new ThumbnailFrame();
            frame.startMs = pos;

            // последний неполный кадр: часть за концом отрезка закрашивается черным
            if (pos + step > end && end % step != 0) {

                // With end 12000 and step 5000, frames start at 0, 5000 and 10000. At 10000, 15000
                // passes the end and 12000 % 5000 is 2000, so scale is 0.4, endMs is 12000 and
                // columns 48 to 119 of a 120-wide thumbnail turn black.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);

                frame.scale = ((int) (end - pos)) / (float)step;
                frame.endMs = end;

                int w = (int) (scaled.getWidth() * frame.scale);
                for (int i = 0; i < scaled.getHeight(); i++) {
                    for (int j = w; j < scaled.getWidth(); j++) {
                        scaled.setPixel(j, i, Color.BLACK);
                    }
                }
                frame.bitmap = scaled;
            } else {
                frame.bitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
                // A full frame covers step ms inclusive, e.g. 0 to 4999 for a step of 5000.
                frame.endMs = pos + step - 1;
            }

            thumbnails.add(frame);
            bitmap.recycle();
            // Stops after the first frame that decoded, not after the first position tried.
            if (getFirstFrameOnly) {
                break;
            }
        }

        return thumbnails;
    }

    /**
     * Does nothing when callback or uri is null; otherwise the callback gets the CheckResult on
     * the main thread after the background probe. Fields are filled in order, so an early return
     * leaves the later ones unset.
     */
    public static void checkVideo(final Uri uri, final CheckResultCallback callback) {
        if (callback == null || uri == null) {
            return;
        }
        // Only the first frame is requested, so the step just spaces the positions tried until one
        // decodes.
        final int step = 5000;
        new CysavikAsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                Uri[] uris = (Uri[]) params;
                CheckResult result = new CheckResult();
                if (uris == null || uris.length == 0 || uris[0] == null || uris[0].toString().length() == 0) {
                    return result;
                }

                File file = new File(uris[0].getPath());
                // isValid records whether a file exists at the Uri's path.
                if (!(result.isValid = file.exists())) {
                    // если файла нет, то проверять дальше не имеет смысла
                    return result;
                }

                // endTime receives the file size in bytes, and it is set before the empty-file
                // check.
                result.endTime = file.length();
                if (file.length() == 0) {
                    // если файл пустой, то проверять дальше не имеет смысла
                    return result;
                }


                long currentTime = System.currentTimeMillis();
                VideoMetadata metadata = VideoUtils.loadMetadata(uris[0], true, step);
                if (metadata == null) {
                    // если не удалось получить метаданных то проверять дальше нет смысла
                    return result;
                }

                // Reached only when metadata loaded: startIndex and endIndex take width and
                // height, startTime the duration, and isLong whether the first preview frame
                // decoded.
                result.isCompressed = true;
                result.startIndex = metadata.width;
                result.endIndex = metadata.height;

                result.startTime = metadata.duration;
                if (metadata.frames != null && !metadata.frames.isEmpty() && metadata.frames.get(0).bitmap != null) {
                    result.isLong = true;
                } else {
                    result.isLong = false;
                }
                new StringBuilder("Obtaining a metadata from the video. time = ")
                        .append(System.currentTimeMillis() - currentTime);


                currentTime = System.currentTimeMillis();
                // isTrimmed is set when the platform can build a MINI_KIND thumbnail; the bitmap
                // is recycled at once because only the outcome is kept.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(uris[0].toString(), MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumbnail != null) {
                    result.isTrimmed = true;
                    thumbnail.recycle();
                }
                new StringBuilder("Checking the possibility of obtaining a thumbnail from the video. time = ")
                        .append(System.currentTimeMillis() - currentTime);

                currentTime = System.currentTimeMillis();

                // trimType and isShort are set on every path that reaches this point.
                result.trimType = VideoTrimCheckType.NO_NEED;
                VideoCommandBuilder.buildThumbnailCommand(uri);
                result.isShort = true;
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                callback.onCheckResult((CheckResult) result, uri);
            }
        }.executeOnAppExecutor(new Uri[]{uri});
    }

    /**
     * Loads the video's metadata and its first window of preview frames in the background, then
     * gives them (or null) to the listener on the main thread. maxDurationMs is the frame step
     * the caller took from calculateStep, by which the trim screen labels the frames.
     */
    public static void loadVideoMetadata(Uri uri, int maxDurationMs, MetadataListener listener) {
        new VideoUriLoadTask(maxDurationMs, listener).executeOnAppExecutor(new Uri[]{uri});
    }

    /**
     * Loads the next window of preview frames of an already loaded video in the background.
     */
    public static void loadMetadataIncremental(VideoMetadata metadata, int maxDurationMs, MetadataListener listener) {
        new VideoInfoLoadTask(maxDurationMs, listener).executeOnAppExecutor(new VideoMetadata[]{metadata});
    }

    /**
     * Подбирает шаг кадров превью (от 5 до 60 секунд) по длительности видео.
     */
    public static int calculateStep(int duration) {
        // минимальный шаг
        int step = 5000;
        // Doubles from 5000 while duration / step exceeds 3, capped at 60000. For 30,000 it
        // returns 10000, since 30,000 / 10000 is 3. For 300,000 it goes 10000, 20000, 40000, then
        // 80000, which is capped to 60000. A zero or negative duration returns 5000.
        while (duration / step > 3) {
            step *= 2;
            if (step > 60000) {
                // для величин свыше 60 мы жестко ставим
                step = 60000;
                break;
            }
        }
        return step;
    }

    /**
     * Сохраняет маленькую превью видео сразу, а крупную - в фоновом потоке, после чего вызывает notification в
     * главном потоке.
     */
    public static void createThumbnailAsync(final String url, final Runnable notification) {
        try {
            // The small thumbnail is saved on the caller's thread; a failure is only printed and
            // the background step still runs.
            saveThumbnail(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // здесь нам нужно образовать другой поток для формирования thumbnail нашего видео
        CysavikApp.getInstance().executeOnCommonPool(() -> createThumbnailInBackground(url, notification));
    }

    /**
     * Сохраняет крупную превью видео и уведомляет об этом в главном потоке.
     */
    private static void createThumbnailInBackground(final String url, Runnable notification) {
        try {
            saveCachedThumbnail(url);
            // notification is posted only after the larger thumbnail saved; on failure it never
            // runs.
            CysavikApp.getInstance().mainHandler.post(notification);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Сохраняет маленькую превью видео в дисковый кеш.
     */
    public static void saveThumbnail(String url) throws Exception {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MICRO_KIND);
        // Keyed by "videothumb_" plus the url's hashCode, so equal urls overwrite one entry.
        ImageLoader.getInstance().getDiskCache().save("videothumb_" + url.hashCode() + ".jpeg", bitmap);
    }

    /**
     * Сохраняет превью видео для чата в дисковый кеш.
     */
    public static void saveCachedThumbnail(String url) throws Exception {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND);
        // Stored under ChatMessages.thumbnailFileName(url), so readers must derive the name
        // through that same call.
        ImageLoader.getInstance().getDiskCache().save(ChatMessages.thumbnailFileName(url), bitmap);
    }
}
