/*
 * Presenter that records the photo with an animated sticker into a temporary video. Prepare builds
 * a muxer with a 720x720 video encoder over the view's bitmap and a microphone audio encoder,
 * starts it, and redraws the encoder for each frame the view's sticker stream emits. stopRecording
 * disables the recording options and registers a stop callback with the view; when it fires, the
 * frame stream is disposed, the muxer stopped, and one second later the path and bitmap go to the
 * sharing callback. Attaching also loads sound lists into the view.
 */
package com.pribelio.presentation;

import android.media.MediaRecorder;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.basemvp.MvpView;
import com.cysavik.exception.FatalException;
import com.cysavik.gl.timing.AudioEncoder;
import com.cysavik.gl.timing.MediaMuxerWrapper;
import com.cysavik.gl.timing.RecordingOptions;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.ui.MessageHelper;
import com.pribelio.data.model.EffectFrame;
import com.pribelio.data.model.Frame;
import com.pribelio.effects.SoundListLoader;
import com.pribelio.presentation.contract.ImageEditorView;
import com.telrorix.presentation.main.EditorPresenter;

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

        // Lists from the sound loader are passed to the view as they arrive.
        repository.subscribeNoParams(list -> showRecordings((List) list));
    }

    private void showRecordings(List soundLists) throws Exception {
        getMvpView().setItems(soundLists);
    }

    public final void stopRecording() {
        if (isViewAttached()) {
            if (recordingOptions != null) {
                // Recording is only flagged off here; the actual shutdown waits for the view's
                // stop callback while progress is shown, and nothing happens without an attached
                // view.
                recordingOptions.enabled = false;
            }

            getMvpView().setProgressVisible(true);
            getMvpView().setStopCallback(this::onRecordingStopped);
        }
    }

    private void onRecordingStopped(Void aVoid) throws Exception {
        // recordingDisposable must have been set by a prepare that got as far as the subscription
        // before this callback runs.
        recordingDisposable.dispose();

        new StringBuilder("stopRecording:mMuxer=").append(muxer);

        if (muxer != null) {
            final String path = muxer.outputPath;
            muxer.stopRecording().subscribe();
            muxer = null;

            // With muxer cleared, Recorder.stop and a repeated stop skip the muxer.
            recordingOptions = null;
            encoderSurface = null;

            // Sharing is delayed by 1000 ms on the app's main handler, and shareRecording skips it
            // if the view has detached by then.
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

    /** Starts recording the photo with the sticker's frames, which the view plays until the stop. */
    public final void prepare() {
        try {
            // Both encoders are created with the muxer before it is prepared and started.
            muxer = new MediaMuxerWrapper(EditorPresenter.getTempVideoFile().toString(), MediaRecorder.AudioSource.MIC);
            final VideoEncoder encoder = encoderSurface = new VideoEncoder(muxer, null, 720, 720, getMvpView().getBitmap(),
                    null, 0, 0, 0, 1f, false, null, false, "VideoRecordingPresenter Video");
            new AudioEncoder(muxer, null, "VideoRecordingPresenter Audio");
            muxer.prepare();
            muxer.startRecording();
            recordingOptions = new RecordingOptions();
            // One sticker frame inside a one-frame effect; only its bitmap is swapped for each
            // emitted frame.
            final Frame sticker = new Frame(null, 0.5f);
            final EffectFrame effect = new EffectFrame(1);
            effect.add(sticker);
            encoder.setEffects(new EffectFrame[]{effect});
            // The encoder's own context; each of the sticker's frames, played on one thread, is drawn on the photo.
            encoder.setupContext(null, -2);
            recordingDisposable = getMvpView().playSticker().subscribe(frame -> {
                sticker.setBitmap(frame);
                encoder.render();
            });
        } catch (Exception e) {
            // Any setup failure shows a generic error and is reported; fields assigned before the
            // failure, such as muxer, keep their values.
            MessageHelper.showSomethingWrong();
            CysavikApp.reportNonFatal(new FatalException(e));
        }
    }

    /**
     * Stops the sticker stream and the muxer directly, without the view callback, progress or
     * sharing; a second call finds muxer null and only disposes the stream again.
     */
    public final class Recorder {
        public void stop() {
            if (recordingDisposable != null) {
                recordingDisposable.dispose();
            }
            if (muxer != null) {
                muxer.stopRecording().subscribe();
                muxer = null;
            }
        }
    }
}
