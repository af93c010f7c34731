/*
 * Presenter that records the AR scene to video and captures photos. checkPlaneAt starts a
 * recording: it picks an output file, builds a muxer with video and audio encoders and enables
 * capture on the view. setTrackingFlags stops it, clears the muxer and encoder, and scans the file
 * on the common pool before reporting the path on the main thread. resetTracking hands the view a
 * bitmap task whose result is written to a JPEG on the common pool. The isRecording flag and the
 * muxer field together track whether a recording is running.
 */
package com.cysavik.ar;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.badlogic.gdx.Gdx;
import com.telrorix.presentation.main.EditorPresenter;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.cnsn.R;
import com.cysavik.constants.EditorUrls;
import com.cysavik.exception.FatalException;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;
import com.cysavik.gl.timing.ArFileNaming;
import com.cysavik.gl.timing.AudioEncoder;
import com.cysavik.gl.timing.MediaMuxerWrapper;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ArRecordingPresenter extends BasePresenter<ShowARCallbacks, Void> implements ArView {

    private static final String TAG = ArView.class.getSimpleName();

    /**
     * Non-null only between a successful start and the next stop.
     */
    @Nullable
    private MediaMuxerWrapper muxer;
    private boolean isRecording;
    private Disposable subscription;
    private VideoEncoder recorder;

    /**
     * Disposing here drops any save chain left from an earlier stop, so its onVideoSaved is not
     * delivered after the view is detached.
     */
    @Override
    public void detachView() {
        super.detachView();
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean checkPlaneAt(boolean isArActivity, int orientation) {
        // A second start while recording returns false and leaves the current recording alone.
        if (isRecording) {
            return false;
        }
        isRecording = true;
        try {
            // AR activity recordings get a generated name under the editor base URL; other
            // recordings use the editor's temp video file.
            File videoFile = isArActivity ? ArFileNaming.getOutputMediaFile(EditorUrls.baseEditorUrl, ".mp4", ArFileNaming.generateFileName()) : EditorPresenter.getTempVideoFile();
            if (videoFile == null) {
                isRecording = false;
                MessageHelper.showStringToastDefault(R.string.file_not_found);
                return false;
            }
            final String outputPath = videoFile.toString();
            muxer = new MediaMuxerWrapper(outputPath, orientation);
            // The video size is derived from the current libGDX surface width and height.
            final ArFileNaming.Size size = ArFileNaming.getVideoSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            recorder = new VideoEncoder(muxer, getMvpView().getMediaEncoderListener(), (int) size.width, (int) size.height,
                    getMvpView().getEmptyBitmap(), getMvpView().getWaterMark(), 0, 0, 0, 9f / 16f, true, null,
                    false, "ARExamineCityTourPresenterImpl Video");
            new AudioEncoder(muxer, getMvpView().getMediaEncoderListener(), "ARExamineCityTourPresenterImpl Audio");
            // prepare comes before startRecording, and only after both encoders are built on this
            // muxer; the audio encoder's reference is not kept here.
            muxer.prepare();
            muxer.startRecording();
            getMvpView().setCaptureEnabled(true);
            return true;
        } catch (Exception e) {
            // Any setup failure clears the flag, shows a generic message and reports a non-fatal
            // error.
            isRecording = false;
            MessageHelper.showSomethingWrong();
            CysavikApp.reportNonFatal(new FatalException(e));
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void setTrackingFlags(boolean discard, boolean isArActivity) {
        isRecording = false;
        new StringBuilder("stopRecording:mMuxer=").append(muxer);
        // A stop with no running muxer only calls onCaptureStarted on the view, if one is
        // attached, and returns.
        if (muxer == null) {
            final ShowARCallbacks view = mvpView;
            if (view != null) {
                view.onCaptureStarted();
            }
            return;
        }
        // The fields are cleared right after asking the muxer to stop, so a new start builds fresh
        // ones while the Flowable still delivers the old path.
        final io.reactivex.Flowable<String> stringObservable = muxer.stopRecording();
        muxer = null;
        recorder = null;
        final ShowARCallbacks view = mvpView;
        if (view != null) {
            view.setCaptureEnabled(false);
        }
        // The saved path is media-scanned on the common pool, then delivered on the main thread;
        // errors only show a message. The Disposable is kept so detachView can cancel delivery.
        subscription = stringObservable.observeOn(io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool))
                .map(s -> scanFileIfNeeded(isArActivity, s))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(s -> notifyRecordingSaved(discard, s), e -> MessageHelper.showSomethingWrong());
    }

    /**
     * Only AR activity files are scanned into the media store; the path passes through unchanged.
     */
    private static String scanFileIfNeeded(boolean isArActivity, String path) throws Exception {
        if (isArActivity) {
            AppUtils.scanMediaFile(path);
        }
        return path;
    }

    private void notifyRecordingSaved(boolean discard, String path) throws Exception {
        // With discard set the file is still saved and scanned, but the view is not told.
        if (!discard) {
            final ShowARCallbacks view = mvpView;
            if (view != null) {
                view.onVideoRecorded(path);
            }
        }
    }

    @Override
    public void resetTracking() {
        // Capture covers the full libGDX surface; the view runs the task and postSaveBitmap moves
        // the write onto the common pool.
        final ObtainBitmapTask task = new ObtainBitmapTask(this::postSaveBitmap, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        getMvpView().setObtainBitmapTask(task);
    }

    private void postSaveBitmap(Bitmap bitmap) {
        CysavikApp.getInstance().executeOnCommonPool(() -> saveBitmap(bitmap));
    }

    private void saveBitmap(Bitmap bitmap) {
        // The name carries the current time in milliseconds; a null file means no location could
        // be built.
        File file = AppUtils.buildMediaFile("ar_" + System.currentTimeMillis(), "loaded_image", "Editor");
        if (file == null) {
            MessageHelper.showSomethingWrong();
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 100; the bitmap is recycled only after a successful write.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
            MessageHelper.showSomethingWrong();
            return;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs on the common pool thread, and only when writing succeeded.
        getMvpView().onPhotoCaptured(file.getPath());
    }

}
