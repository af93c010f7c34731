package com.pribelio.presentation;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.basemvp.MvpView;
import com.cysavik.gl.timing.MediaMuxerWrapper;
import com.cysavik.gl.timing.RecordingOptions;
import com.cysavik.gl.timing.VideoEncoder;
import com.pribelio.effects.SoundListLoader;
import com.pribelio.presentation.contract.ImageEditorView;

import io.reactivex.disposables.Disposable;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoRecordingPresenter extends BasePresenter<ImageEditorView, SharingCallback> {
    private static final String LOG_TAG = "d";
    private MediaMuxerWrapper muxer;
    private RecordingOptions recordingOptions;
    private VideoEncoder encoderSurface;
    public Disposable recordingDisposable;
    public SoundListLoader repository;
    /** What the editor stops when it leaves: the recording under way, if any. */
    public final Recorder recorder = new Recorder();

    public VideoRecordingPresenter(SoundListLoader repository) {
        super();
        this.repository = repository;
    }

    public final void attachRecordingView(ImageEditorView view) {
        attachView(view);

        repository.subscribeNoParams(list -> showRecordings((List) list));
    }

    private void showRecordings(List soundLists) throws Exception {
        getMvpView().setItems(soundLists);
    }

    /**
     * Only marks the options as disabled and waits for the view's stop callback, where teardown
     * happens. Nothing happens while the view is detached.
     */
    public final void stopRecording() {
        if (isViewAttached()) {
            if (recordingOptions != null) {
                recordingOptions.enabled = false;
            }

            getMvpView().setProgressVisible(true);
            getMvpView().setStopCallback(this::onRecordingStopped);
        }
    }

    private void onRecordingStopped(Void aVoid) throws Exception {
        // recordingDisposable must already be set when the stop callback fires.
        recordingDisposable.dispose();

        new StringBuilder("stopRecording:mMuxer=").append(muxer);

        if (muxer != null) {
            final String path = muxer.outputPath;
            muxer.stopRecording();
            muxer = null;

            recordingOptions = null;
            encoderSurface = null;

            // The path is read before the muxer reference is cleared. Sharing waits 1000 ms on the
            // main handler and is skipped if the view has detached by then.
            CysavikApp.getInstance()
                    .mainHandler
                    .postDelayed(() -> shareRecording(path), 1000);
        }
    }

    private void shareRecording(String path) {
        if (isViewAttached()) {
            getMvpView().setProgressVisible(false);
            router.onVideoSaved(path, getMvpView().getBitmap());
        }
    }

    public static void prepare() {
    }

    public final class Recorder {
        public void stop() {
            if (muxer != null) {
                muxer.stopRecording();
                muxer = null;
            }
        }
    }
}
