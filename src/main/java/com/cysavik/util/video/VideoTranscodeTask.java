/*
 * Trims and re-encodes a video in the background. transcode() reads a TrimRange and optional
 * PreviewControls from its arguments, gets source and target paths from VideoCommandBuilder,
 * chooses an output size from the source dimensions and runs Transcoder. The transcoder's listener
 * forwards progress, errors and the finished file to the controls. The returned Uri is whatever
 * the success callback stored by the time decode returns, otherwise null.
 */
package com.cysavik.util.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.VideoCommandBuilder;
import com.cysavik.model.Video.MediaPaths;
import com.cysavik.model.Video.PreviewControls;
import com.cysavik.model.Video.TrimRange;
import com.cysavik.model.Video.Trimmable;
import com.cysavik.transcoder.Transcoder;
import com.cysavik.transcoder.TranscoderError;
import com.cysavik.transcoder.TranscoderListener;
import com.cysavik.util.CysavikAsyncTask;

import java.io.File;

public class VideoTranscodeTask extends CysavikAsyncTask {

    private static String TAG = "com.cysavik.util.b.b";

    final Context context;
    /**
     * Taken from the task arguments during transcode and used by the transcoder callbacks.
     */
    PreviewControls listener;

    public VideoTranscodeTask(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return transcode((Trimmable[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute((Uri) result);
    }

    /**
     * Needs a TrimRange first and at least two arguments; PreviewControls in the second slot is
     * optional, and a lone TrimRange returns null.
     */
    private Uri transcode(Trimmable... args) {
        Uri[] result = new Uri[1];
        result[0] = null;
        TrimRange trim = null;
        if (args != null && args.length > 1) {
            if (args[1] instanceof PreviewControls) {
                listener = (PreviewControls) args[1];
            }
            if (args[0] instanceof TrimRange) {
                trim = (TrimRange) args[0];
            }
        }

        if (trim == null) {
            return null;
        }

        // A start of -1 means the beginning: start 2000 and end 10000 give offset 2000 and length
        // 8000, while start -1 gives 0 and 10000.
        MediaPaths paths = VideoCommandBuilder.buildTrimCommand(trim.uri,
                trim.startTime != -1 ? trim.startTime : 0,
                (trim.endTime - (trim.startTime != -1 ? trim.startTime : 0))
        );

        try {
            final Transcoder transcoder = new Transcoder(CysavikApp.getInstance());
            // result is a one-element array so the anonymous listener can store the Uri.
            transcoder.setListener(new TranscoderListener() {
                @Override
                public void onSuccess(String inFilePath, String outFilePath) {

                    new StringBuilder("onSuccess, inputFilePath = ").append(inFilePath)
                            .append(",\n outputFilePath = ").append(outFilePath);
                    // Success counts only if the target file actually exists.
                    if (new File(paths.targetUri.getPath()).exists()) {
                        result[0] = paths.targetUri;
                        if (listener != null) {
                            listener.setSource(result[0]);
                        }
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (listener != null) {
                        listener.setVolume(progress);
                    }
                }

                @Override
                public void onError(TranscoderError error) {
                    new StringBuilder("onErrorReceived, error = ").append(error);
                    if (listener != null) {
                        listener.play();
                    }
                }
            });

            // Both times are scaled by 1000, and a zero result becomes -1, e.g. start 0 gives -1
            // and start 2000 gives 2,000,000.
            long trim_val = trim.startTime * 1000 == 0 ? -1 : trim.startTime * 1000;
            long trim_end = trim.endTime * 1000 == 0 ? -1 : trim.endTime * 1000;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int outWidth;
            int outHeight;
            try {
            retriever.setDataSource(paths.sourceUri.getPath());
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            boolean landscape = height <= width;
            // A square frame counts as landscape, and ratio is long side over short, so it is at
            // least 1.
            float ratio = landscape ? (float)width / height : (float)height / width;

            // Landscape targets 640x360 when ratio is above 1.7 (16:9 is 1.78) and 640x480
            // otherwise. Portrait targets 360x640 or 360x480.
            outWidth = landscape ? 640 : 360;
            // Only sources at least 640 wide, on API 18 or newer and not exactly 720x480, are
            // resized: 1920x1080 becomes 640x360, 1280x960 becomes 640x480 and 1080x1920 becomes
            // 360x640, while 480x640 gets -1 for both.
            if (width >= 640 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !(width == 720 && height == 480)) {
                boolean atMost = ratio > 1.7f;
                if (atMost) {
                    outHeight = landscape ? 360 : 640;
                } else {
                    outHeight = 480;
                }
            } else {
                outWidth = -1;
                outHeight = -1;
            }
            } finally {
                retriever.release();
            }

            // 1,600,000 on API 18 and newer, -1 otherwise.
            int bitRate = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? -1 : 1600000;

            transcoder.decode(
                    paths.sourceUri.getPath(),
                    paths.targetUri.getPath(),
                    outWidth,
                    outHeight,
                    true,
                    bitRate,
                    trim_val,
                    trim_end
            );

        } catch (Exception ex) {
            new StringBuilder("doInBackground error - ").append(ex.getMessage());
            // Any failure while probing or transcoding is reported as non-fatal, and the method
            // returns whatever result[0] holds.
            CysavikApp.reportNonFatal(ex);
        }
        return result[0];
    }
}
