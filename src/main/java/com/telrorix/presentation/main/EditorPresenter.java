/*
 * Coordinates the editor screen's effect lists, live effect playback and video recording. Three
 * loaders feed the effect lists, and onModeChanged decides which one runs. playEffect reuses or
 * creates an EffectEngine slot per played animation in effectFrames, and startFrameStream samples
 * those slots on a timer to hand rendered frames to a consumer. startRecording builds a muxer with
 * video and audio encoders and lowers effect volume; stopRecording stops the engines and, unless
 * silent, passes the finished file to the view. effectFrames is guarded by the presenter's own
 * monitor, because the timer thread, the app's common pool and playEffect all walk or change it.
 */
package com.telrorix.presentation.main;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import com.telrorix.bitmap.AnimationPresetsLoader;
import com.telrorix.bitmap.EffectListLoader;
import com.cysavik.api.exception.LoadEffectsException;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;
import com.cysavik.exception.FatalException;
import com.cysavik.gl.timing.ArFileNaming;
import com.cysavik.gl.timing.AudioEncoder;
import com.cysavik.gl.timing.MediaMuxerWrapper;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.gl.audiovideosample.CameraGLView;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.service.download.FileUtils;
import com.pribelio.data.EffectEngine;
import com.pribelio.data.EffectEngine.EngineDisposable;
import com.pribelio.data.FrameFetcher;
import com.pribelio.data.model.EffectFrame;
import com.pribelio.data.model.Scene;
import com.pribelio.effects.AnimationGroupLoader;

import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressWarnings("unused")
public final class EditorPresenter extends BasePresenter<EditorMvpView, Void> {
    /**
     * Each engine slot returned by playEffect is also pushed here.
     */
    private PublishSubject<EngineDisposable> frameSubject;
    /**
     * Lazily created 1x1 ARGB bitmap given to the video encoder and reused across recordings.
     */
    private Bitmap placeholderBitmap;
    private AnimationGroupLoader effectsProvider;
    private AnimationPresetsLoader animationsLoader;
    private EffectListLoader effectsLoader;
    private Handler mainHandler;

    /**
     * Set by startRecording and cleared by stopRecording or by a failed start. stopRecording reads
     * its savingAllowed flag.
     */
    VideoEncoder encoder;
    /** The camera view's renderer, whose overlay takes the preview's touches. */
    public CameraGLView.CameraRenderer renderer;


    /**
     * Timer subscription from startFrameStream. It is disposed by onDestroy and again by
     * releaseEffects.
     */
    public Disposable effectsSubscription;

    /**
     * Engine slots in order of last start, because playEffect moves a reused slot to the tail.
     * Touch it only while holding the presenter's monitor.
     */
    List<EngineDisposable> effectFrames;

    /**
     * Non-null only between a successful startRecording and the next stopRecording. stopRecording
     * treats null as nothing recording.
     */
    private MediaMuxerWrapper mediaMuxer;

    /**
     * Subscription waiting for the finished file of a non-silent stop. It is disposed in
     * onDestroy.
     */
    private Disposable stopSubscription;

    public EditorPresenter(AnimationGroupLoader effectsProvider,
                           AnimationPresetsLoader animationsLoader,
                           EffectListLoader effectsLoader) {
        this.effectsProvider = effectsProvider;
        this.animationsLoader = animationsLoader;
        this.effectsLoader = effectsLoader;
        mainHandler = new Handler(Looper.getMainLooper());
        effectFrames = new LinkedList<>();
        frameSubject = PublishSubject.create();
    }

    /**
     * Cancels pending main-thread work, the three loaders, the frame timer and the stop
     * subscription before detaching the view. Releasing the engines then runs on the common pool
     * instead of the calling thread.
     */
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);

        effectsProvider.dispose();
        animationsLoader.dispose();
        effectsLoader.dispose();

        if (effectsSubscription != null) {
            effectsSubscription.dispose();
        }

        if (stopSubscription != null) {
            stopSubscription.dispose();
        }

        detachView();

        CysavikApp.getInstance().executeOnCommonPool(this::releaseEffects);
    }

    public void loadAnimationEffects() {
        // The list is shown with type code 0, and any error only makes the view show its load
        // error.
        animationsLoader.subscribeWithError(null, items -> showAnimationEffects((List) items), e -> onAnimationError((Throwable) e));
    }

    private void showVideoModeEffects(List effectItems) throws Exception {
        getMvpView().showEffects(effectItems, 3);
    }

    /**
     * Unlike the other error handlers, this one also reports the wrapped failure as non-fatal.
     */
    private void onVideoEffectsError(Throwable e) throws Exception {
        getMvpView().showLoadError();
        CysavikApp.reportNonFatal(new LoadEffectsException(e));
    }

    private void showAnimationEffects(List effectItems) throws Exception {
        getMvpView().showEffects(effectItems, 0);
    }

    private void onAnimationError(Throwable e) throws Exception {
        getMvpView().showLoadError();
    }

    public void loadArEffects() {
        effectsLoader.subscribeWithError(null, items -> showArEffects((List) items), e -> onArEffectsError((Throwable) e));
    }

    private void showArEffects(List arAnimations) throws Exception {
        getMvpView().showEffects(arAnimations, 1);
    }

    private void onArEffectsError(Throwable e) throws Exception {
        getMvpView().showLoadError();
    }

    /**
     * Ignored while no view is attached. Each effect mode disposes the other two loaders before
     * subscribing its own. Modes 0 and 1 enable the controls, and modes 2 and 3 disable them.
     */
    public void onModeChanged(int mode, boolean isImageMode) {
        if (!isViewAttached()) return;
        switch (mode) {
            case 1:
                getMvpView().setControlsEnabled(true);

                effectsProvider.dispose();
                animationsLoader.dispose();
                loadArEffects();

                GoogleAnalyticsTracker.sendScreenView("AR exhibits mode");
                break;
            case 0:
                getMvpView().setControlsEnabled(true);

                effectsProvider.dispose();
                effectsLoader.dispose();
                loadAnimationEffects();

                GoogleAnalyticsTracker.sendScreenView("AR message mode");
                break;
            // Video mode subscribes the group loader and shows its items with type code 3.
            case 3:
                getMvpView().setControlsEnabled(false);
                animationsLoader.dispose();
                effectsLoader.dispose();

                effectsProvider.subscribeWithError(null,
                        items -> showVideoModeEffects((List) items),
                        e -> onVideoEffectsError((Throwable) e));


                GoogleAnalyticsTracker.sendScreenView("Video mode");
                break;
            // This mode loads no list; it only switches the view to the camera preview. It logs a
            // screen view only when isImageMode is set.
            case 2:
                getMvpView().setControlsEnabled(false);
                getMvpView().showCameraPreview();

                if (isImageMode) GoogleAnalyticsTracker.sendScreenView("Image mode");
                break;
        }
    }

    /**
     * Called on each timer tick, whose count is ignored. It renders one frame per running engine,
     * in effectFrames order, and skips stopped engines. The array is still sized for all engines,
     * so its tail holds nulls. For example, slots A, B (stopped) and C give [A's frame, C's frame,
     * null].
     */
    private EffectFrame[] collectEffectFrames(Long timestamp) throws Exception {
        synchronized (EditorPresenter.this) {
            EffectFrame[] result = new EffectFrame[effectFrames.size()];
            int i = 0;
            for (EngineDisposable engine : effectFrames) {
                if (!engine.isStopped()) {
                    result[i] = EffectEngine.renderFrame(engine.engine);
                    i++;
                }
            }
            return result;
        }
    }

    /**
     * Runs on the common pool from onDestroy. It fully shuts down every engine and its frame
     * fetcher, but the slots are not removed from effectFrames.
     */
    private void releaseEffects() {
        synchronized (EditorPresenter.this) {
            for (EngineDisposable disposable : effectFrames) {
                EffectEngine engine = disposable.engine;
                engine.stop();
                engine.progressSubject.onComplete();
                engine.disposables.dispose();
                engine.scheduler.shutdownNow();
                FrameFetcher fetcher = engine.renderer;
                fetcher.reset();
                fetcher.cache.bitmaps.evictAll();

                fetcher.executor.shutdownNow();
            }
        }
        // Disposes the frame timer again, outside the lock.
        if (effectsSubscription != null) {
            effectsSubscription.dispose();
        }
    }

    /**
     * Returns false after a toast when there is no temp file or no surface metrics, or when any
     * exception occurs during setup. In that last case the muxer and encoder are cleared and the
     * failure is reported. On true, the muxer is recording and stopRecording finishes the file.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean startRecording(int audioSource, float rotationDegrees, float scale) {
        try {
            // The name is fixed, so each recording targets the same temp file.
            File outFile = getTempVideoFile();
            if (outFile == null) {
                MessageHelper.showStringToastDefault(R.string.file_not_found);
                return false;
            }

            EditorMvpView view = getMvpView();

            CameraGLView.FrameParams surfaceMetrics = view.getSurfaceMetrics();
            if (surfaceMetrics == null) {
                MessageHelper.showStringToastDefault(R.string.camera_failed_stub_text);
                return false;
            }

            if (placeholderBitmap == null) {
                placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            String outputPath = outFile.toString();
            mediaMuxer = new MediaMuxerWrapper(outputPath, audioSource);

            // Volume is lowered on the common pool, while the encoders below are set up.
            CysavikApp.getInstance().executeOnCommonPool(this::lowerEffectVolume);

            // The output size comes from rotation and scale, and is truncated to int for the
            // encoder.
            ArFileNaming.Size size = ArFileNaming.computeSize(rotationDegrees, scale);
            encoder = new VideoEncoder(mediaMuxer, view.getMediaEncoderListener(),
                    (int) size.width, (int) size.height, placeholderBitmap, null, surfaceMetrics.scaleX, surfaceMetrics.scaleY,
                    surfaceMetrics.angle, 0.5625f, false, null, false,
                    "EditorPresenter Video");
            // No reference to the audio encoder is kept; stopping goes only through the muxer.
            new AudioEncoder(mediaMuxer, view.getMediaEncoderListener(),
                    "EditorPresenter Audio");
            // prepare comes before startRecording, after both encoders were created with this
            // muxer.
            mediaMuxer.prepare();
            mediaMuxer.startRecording();
            return true;
        } catch (Exception e) {
            // Clearing both keeps stopRecording from treating a half-built setup as a running
            // recording.
            mediaMuxer = null;
            encoder = null;
            MessageHelper.showStringToastDefault(R.string.something_wrong);
            CysavikApp.reportNonFatal(new FatalException(e));
            return false;
        }
    }

    /**
     * Sets every engine's volume to 0.2 and applies it to the engine's media player when one
     * exists. A failing setVolume is ignored, so the remaining engines are still lowered.
     */
    private void lowerEffectVolume() {
        synchronized (EditorPresenter.this) {
            for (EngineDisposable disposable : effectFrames) {
                EffectEngine engine = disposable.engine;
                engine.volume = 0.2f;
                new StringBuilder(" setVolume = ").append(engine.volume);
                if (engine.mediaPlayer != null) {
                    try {
                        engine.mediaPlayer.setVolume(engine.volume, engine.volume);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Engines are stopped on the common pool first. If a recording is running, the muxer and
     * encoder are cleared at once, so a repeated call takes the prompt branch. The finished-file
     * Flowable is subscribed only when not silent.
     */
    public void stopRecording(boolean silently) {
        new StringBuilder("stopRecording:mMuxer=").append(mediaMuxer);

        CysavikApp.getInstance().executeOnCommonPool(this::stopEffects);

        if (mediaMuxer != null) {
            Flowable finishedFile = mediaMuxer.stopRecording();
            mediaMuxer = null;

            // encoder is assigned alongside mediaMuxer in startRecording, and both are cleared
            // together on failure, so it is non-null here and must be read before being cleared.
            boolean savingAllowed = encoder.savingAllowed;
            encoder = null;

            if (!silently) {
                // The file path reaches the view on the Android main thread, together with
                // savingAllowed. Errors are only printed.
                stopSubscription = finishedFile
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(uri -> notifyRecordingSaved(savingAllowed, (String) uri),
                                (io.reactivex.functions.Consumer<Throwable>) Throwable::printStackTrace);
            }
        } else if (isViewAttached()) {
            // With no recording running, the view is prompted instead, if it is still attached.
            getMvpView().showRecordingPrompt();
        }
    }

    private void notifyRecordingSaved(boolean savingAllowed, String uri) throws Exception {
        getMvpView().showRecordedVideo(uri, savingAllowed);
    }

    /**
     * Stops every engine but keeps the slots and their resources; releaseEffects does the full
     * teardown.
     */
    private void stopEffects() {
        synchronized (EditorPresenter.this) {
            for (EngineDisposable disposable : effectFrames) {
                EffectEngine engine = disposable.engine;
                engine.stop();
            }
        }
    }

    /**
     * Plays an animation on an engine slot and returns that slot as its Disposable. The first slot
     * whose isStopped is true is reused: its earlier disposable is disposed if needed, and the
     * slot moves to the tail. With no stopped slot, the view creates a new engine and slot. The
     * slot's disposable then wraps this call's progress subscription, and the engine restarts with
     * the animation's scene.
     */
    public Disposable playEffect(final Animation animation, final io.reactivex.functions.Consumer<Integer> progressConsumer) {
        synchronized (EditorPresenter.this) {
            EngineDisposable effectFrame = null;
            EffectEngine engine = null;
            for (EngineDisposable disposable : effectFrames) {
                if (disposable.isStopped()) {
                    effectFrame = disposable;
                    engine = effectFrame.engine;
                    break;
                }
            }
            if (effectFrame != null) {
                if (!effectFrame.isDisposed()) {
                    effectFrame.dispose();
                }
                // Removing and then adding moves the slot to the end, keeping effectFrames in
                // order of last start.
                effectFrames.remove(effectFrame);
                effectFrames.add(effectFrame);

            }
            // Also covers an empty list, such as the first play after construction.
            if (engine == null) {
                engine = getMvpView().createVideoSession();
                effectFrame = new EngineDisposable(engine);
                effectFrames.add(effectFrame);
            }
            final Disposable subscription = engine.subscribeProgress(progressConsumer);
            // Disposing this ends only the progress subscription; it does not stop the engine.
            Disposable disposable = new Disposable() {
                @Override
                public void dispose() {
                    new StringBuilder("playEffect dispose = ").append(subscription).append(" animation.getItemId() = ")
                            .append(animation.getItemId());
                    subscription.dispose();
                }

                @Override
                public boolean isDisposed() {
                    return subscription.isDisposed();
                }
            };
            effectFrame.disposable = disposable;

            Scene project = animation.obtainStruct();
            // The engine is stopped before its project is swapped, then its current frame is
            // re-enabled and it starts on the new scene.
            engine.stop();
            engine.currentFrame.setEnabled(true);
            engine.project = project;
            engine.start();
            frameSubject.onNext(effectFrame);
            return effectFrame;
        }
    }

    /**
     * Flowable.interval ticks on RxJava's computation scheduler by default, so frameConsumer is
     * called off the main thread with one array per tick. Errors are printed and end the stream.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public void startFrameStream(final io.reactivex.functions.Consumer<EffectFrame[]> frameConsumer) {
        final EditorPresenter presenter = EditorPresenter.this;
        effectsSubscription = Flowable.interval(33L, TimeUnit.MILLISECONDS)
                .map(presenter::collectEffectFrames)
                .subscribe(frameConsumer,
 (io.reactivex.functions.Consumer<Throwable>) Throwable::printStackTrace);
    }

    /**
     * startRecording treats a null result as no file being available.
     */
    public static File getTempVideoFile() {
        return FileUtils.createFileIn(FileUtils.getAppFile("/tmp/"), "/tmp.cache");
    }

    /**
     * Same tmp folder as the video file, under its own fixed name.
     */
    public static File getTempPreviewFile() {
        return FileUtils.createFileIn(FileUtils.getAppFile("/tmp/"), "/pp_tmp.cache");
    }
}
