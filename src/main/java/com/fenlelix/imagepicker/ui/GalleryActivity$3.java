package com.fenlelix.imagepicker.ui;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.model.Video.CheckResult;
import com.cysavik.model.Video.CheckResultCallback;
import com.cysavik.model.Video.VideoTrimCheckType;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityVideoTrim;
import com.cysavik.util.AppUtils;

import java.io.File;

/**
 * Handles the check of a picked video. Valid files go straight back in video mode, get an inline
 * duration check on API 15, and go to the trim screen otherwise.
 */
final class GalleryActivity$3 implements CheckResultCallback {
    final GalleryActivity activity;
    final String path;

    GalleryActivity$3(GalleryActivity av, String str) {
        this.activity = av;
        this.path = str;
    }

    @Override
    public final void onCheckResult(CheckResult checkResult, Uri uri) {
        try {
            // All flags must hold and the trim type must not be NOT_TRIMMED. Anything else shows
            // the verification failure.
            if (checkResult.isValid && checkResult.isCompressed && checkResult.isTrimmed && checkResult.isLong && checkResult.trimType != VideoTrimCheckType.NOT_TRIMMED && checkResult.isShort) {
                if (this.activity.videoMode) {
                    // In video mode the duration is unknown and sent as -1.0.
                    this.activity.finishWithVideo(Uri.parse(this.path), Double.valueOf(-1.0d));
                    return;
                } else if (Build.VERSION.SDK_INT == 15) {
                    File file = new File(this.path);
                    if (!file.exists()) {
                        MessageHelper.showStringToastDefault(R.string.file_not_found);
                        this.activity.hideLoadingView();
                        return;
                    }
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(file.getPath());
                    } catch (RuntimeException e) {
                        mediaMetadataRetriever.release();
                        CysavikApp.reportNonFatal(e);
                        MessageHelper.showStringToastDefault(R.string.verification_failed_video);
                        this.activity.hideLoadingView();
                        return;
                    }
                    Double duration = null;
                    try {
                        duration = (double) AppUtils.parseKilometers(mediaMetadataRetriever.extractMetadata(9));
                    } catch (NumberFormatException e) {
                        CysavikApp.reportNonFatal(e);
                    }
                    mediaMetadataRetriever.release();
                    // A duration above 300.0 is refused. A null duration, when parsing failed,
                    // still passes.
                    if (duration != null && duration.doubleValue() > 300.0d) {
                        MessageHelper.showStringToastDefault(R.string.duration_exceeded_video);
                    } else {
                        this.activity.finishWithVideo(Uri.parse(this.path), duration);
                    }
                    // Hidden on both outcomes, since a refused video leaves the screen open.
                    this.activity.hideLoadingView();
                    return;
                } else {
                    Intent intent = new Intent(this.activity, ActivityVideoTrim.class);
                    intent.putExtra("drfvbgtyhnj", uri.getPath());
                    intent.putExtra("78bv6n87v6bn876", "Gallery");
                    // The trim result comes back to onActivityResult with request code 2.
                    this.activity.startActivityForResult(intent, 2);
                    return;
                }
            } else {
                MessageHelper.showStringToastDefault(R.string.verification_failed_video);
                this.activity.hideLoadingView();
            }
        } catch (Throwable th) {
            // Checked throwables leave this method unchanged, without wrapping.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
