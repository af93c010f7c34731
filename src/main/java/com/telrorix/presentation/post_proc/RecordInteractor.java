/*
 * Records an MP4 into a temporary preview file through a Muxer fed by a VideoEncoder and, when a
 * source exists, an AudioEncoder, and exposes start, stop and automatic stop as Flowable use
 * cases. Frames reach the video encoder from a subscribed frame source when delay is used,
 * otherwise from a 100 ms timer that redraws one still bitmap outside portrait mode, while in
 * portrait mode a MoviePlayer thread's frame pacer renders on each tick. The recording flag,
 * encoders, duration cache and progress subject are shared instance state. START must succeed
 * before a stop can produce a file, and a stop clears the recording flag and the video encoder.
 */
package com.telrorix.presentation.post_proc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.Surface;

import com.telrorix.presentation.main.EditorPresenter;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.cnsn.R;
import com.cysavik.exception.FatalException;
import com.cysavik.gl.timing.ArFileNaming;
import com.cysavik.gl.timing.AudioEncoder;
import com.cysavik.gl.timing.MediaEncoder;
import com.cysavik.gl.timing.FramePacer;
import com.cysavik.gl.timing.MoviePlayer;
import com.cysavik.gl.timing.Muxer;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;
import com.pribelio.data.model.EffectFrame;
import com.pribelio.data.model.Frame;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

/**
 * API 18 (JELLY_BEAN_MR2) is the level MediaMuxer needs.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RecordInteractor extends BaseUseCase<RecordInteractor.RecordResult, RecordInteractor.RecordRequest> {

    /**
     * START begins a recording and STOP ends it at once. AUTO_STOP returns a Flowable that ends
     * the recording when a trigger fires.
     */
    public enum Action {
        START, STOP, AUTO_STOP
    }

    /**
     * Outcome of a start or stop: success alone for a start or a failed stop, success with the
     * muxer's output path after a stop. Abnormal marks a stop from dispose, whose file is deleted
     * rather than resolved.
     */
    public final class RecordResult {
        boolean abnormal;

        public RecordResult(boolean success) {
            this.success = success;
        }

        boolean success;
        String path;

        public RecordResult(String path) {
            success = true;
            this.path = path;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Mutable request filled through setters, and which fields count depends on action. START
     * reads mode, outputPath, frame, useDelay, frameSource, lastFrame and sourcePath. STOP reads
     * type and stopped. AUTO_STOP reads mode, type, outputPath, sourcePath, useDelay and stopped.
     */
    public static final class RecordRequest {
        Action action;

        public RecordRequest(Action action) {
            this.action = action;
        }

        String outputPath;
        int mode;
        FinalType type;
        boolean useDelay;
        String sourcePath;
        Bitmap frame;
        Flowable<List<Frame>> frameSource;
        Bitmap lastFrame;
        /**
         * Passed on as the keepSource flag of the stop command.
         */
        boolean stopped;

        public void setOutputPath(String outputPath) {
            this.outputPath = outputPath;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setType(FinalType type) {
            this.type = type;
        }

        public void setUseDelay(boolean useDelay) {
            this.useDelay = useDelay;
        }

        public void setSourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
        }

        public void setFrame(Bitmap frame) {
            this.frame = frame;
        }

        public void setFrameSource(Flowable<List<Frame>> frameSource) {
            this.frameSource = frameSource;
        }

        public void setLastFrame(Bitmap lastFrame) {
            this.lastFrame = lastFrame;
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }
    }

    @Override
    protected final Flowable<RecordResult> buildObservable(RecordRequest request) {
        switch (request.action) {
            case START:
                // fromCallable defers startRecording until subscription, and an exception it
                // rethrows reaches subscribers as onError.
                return Flowable.fromCallable(() -> startRecording(request.mode, request.outputPath, request.frame, request.useDelay, request.frameSource, request.lastFrame, request.sourcePath));
            case STOP:
                // request.stopped becomes keepSource for the later path resolution.
                StopCommand stopCommand = StopCommand.create(request.type, request.stopped);
                return stopWithCommand(stopCommand);
            case AUTO_STOP:
                int mode = request.mode;
                FinalType type = request.type;
                String outputPath = request.outputPath;
                String sourcePath = request.sourcePath;
                boolean useDelay = request.useDelay;
                boolean stopped = request.stopped;

                // Portrait mode waits for the movie player thread to emit on its stopTrigger. A
                // portrait request with no player thread falls through every branch to the failure
                // result.
                if (isPortraitMode(mode) && playerThread != null) {
                    PublishSubject<Boolean> stopTrigger = PublishSubject.create();
                    playerThread.stopTrigger = stopTrigger;
                    return stopTrigger.toFlowable(BackpressureStrategy.LATEST)
                            .subscribeOn(subscribeScheduler)
                            .flatMap(v -> stopIfRecording(type, stopped, v));
                } else if (!isPortraitMode(mode) && useDelay) {
                    // Fixed-length stop: getDuration is called with useDelay true, so unless a
                    // duration is already cached the timer lasts at least 5000 ms, and a 3200 ms
                    // source still waits 5000 ms.
                    return Flowable.timer(getDuration(mode, outputPath, sourcePath, true), TimeUnit.MILLISECONDS)
                            .flatMap(v -> stopAfterDelay(type, stopped, v));
                } else if (!isPortraitMode(mode) && !useDelay && audioEncoder != null) {
                    // Without delay, the audio encoder's stopTrigger decides, delayed by 50 ms. A
                    // true emission stops the recording, and false yields a failure result.
                    PublishSubject<Boolean> stopTrigger = PublishSubject.create();
                    audioEncoder.stopTrigger = stopTrigger;
                    return stopTrigger.delay(50, TimeUnit.MILLISECONDS)
                            .toFlowable(BackpressureStrategy.LATEST)
                            .subscribeOn(subscribeScheduler)
                            .flatMap(v -> stopIfRecordingRequested(type, stopped, v));
                } else {
                    // No trigger exists (no player thread in portrait mode, or no audio encoder
                    // without delay), so the auto stop reports failure at once.
                    return Flowable.just(new RecordResult(false));
                }
        }
        return null;
    }

    /**
     * Encoder frame size: the source dimensions at first, then replaced by the size from
     * ArFileNaming.computeFittedSize.
     */
    private int width;
    private int height;

    /**
     * Blocks a double start and a double stop. It is set just before encoder setup and cleared on
     * setup failure or at the start of finishRecording.
     */
    private boolean recording = false;

    /**
     * Still-frame timer, used only outside portrait mode without delay. It is cancelled by the
     * first audio elapsed-time callback or by finishRecording.
     */
    private ScheduledFuture frameTimer;
    // Muxer
    private Muxer muxer;
    private AudioEncoder audioEncoder;
    /**
     * Result of the AppUtils portrait checks, inverted when the video is rotated 90 or 270
     * degrees.
     */
    private Boolean contentPortrait;
    /**
     * Width over height before fitting, for example 1080 by 1920 gives 0.5625.
     */
    private float aspectRatio;
    /**
     * Nulled by finishRecording, and the frame callbacks check for null so they stop rendering
     * after a stop.
     */
    VideoEncoder videoEncoder;
    /**
     * Scale given to the still frame, set only outside portrait mode: 1 for landscape content and
     * 1/aspectRatio for portrait content, about 1.78 for 1080 by 1920.
     */
    private float portraitScale;
    /**
     * Cached duration in milliseconds, -1 until getDuration stores a value.
     */
    private int durationMs = -1;
    private io.reactivex.disposables.Disposable frameSubscription;

    private double cropX;
    private double cropY;
    private double cropScale;

    /**
     * Portrait-mode player thread. Its stopTrigger drives AUTO_STOP, and finishRecording asks its
     * player to stop.
     */
    @Nullable
    private MoviePlayer.PlayerTask playerThread;

    private RecordResult startRecording(int mode, String outputPath, Bitmap frame, boolean useDelay,
                                        Flowable<List<Frame>> frameSource, Bitmap lastFrame, String sourcePath) throws Exception {
        // A second start while recording returns failure without touching any encoder.
        if (recording) {
            return new RecordResult(false);
        }

        // Portrait mode measures the video at outputPath. The same file is played into the encoder
        // and is the audio source when no sourcePath is given.
        if (isPortraitMode(mode)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String verRotation;
            String width;
            String height;
            try {
                retriever.setDataSource(outputPath);
                verRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            } finally {
                // Released in finally so the retriever is freed even when setDataSource throws,
                // and the exception still reaches the caller before recording is set.
                retriever.release();
            }

            // A missing width or height makes parseInt throw before recording is set.
            this.width = Integer.parseInt(width);
            this.height = Integer.parseInt(height);
            this.contentPortrait = AppUtils.isPortraitSize(Integer.parseInt(width), Integer.parseInt(height));

            // A 90 or 270 degree rotation transposes the displayed frame: 1920 by 1080 with
            // rotation 90 becomes 1080 by 1920, and portrait flips.
            if ("270".equals(verRotation) || "90".equals(verRotation)) {
                contentPortrait = !contentPortrait;
                int t = this.width;
                this.width = this.height;
                this.height = t;
            }

        } else {
            this.width = frame.getWidth();
            this.height = frame.getHeight();
            this.contentPortrait = AppUtils.isPortrait(frame);
        }

        // Taken before fitting, so the ratio reflects the source and not the encoder size.
        aspectRatio = (float) width / (float) height;
        ArFileNaming.FittedSize result = ArFileNaming.computeFittedSize(width, height);
        width = (int) result.width;
        height = (int) result.height;
        // Only paths outside portrait mode add the still frame, so only they read portraitScale.
        if (!isPortraitMode(mode)) {
            portraitScale = contentPortrait ? 1f / aspectRatio : 1f;
        }

        // Set before setup so the catch below can clear it if any step fails.
        recording = true;

        try {
            File outputFile = EditorPresenter.getTempPreviewFile();

            // Shows the toast and then throws, so the catch resets recording and reports the
            // error.
            if (outputFile == null) {
                MessageHelper.showStringToastDefault(R.string.file_not_found);
                throw new RuntimeException("File not found");
            }

            final String outputRaw = outputFile.toString();

            // One MPEG-4 muxer is shared by the video encoder and the audio encoder.
            muxer = new Muxer(outputRaw, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaEncoder.MediaEncoderListener videoEncoderListener = new MediaEncoder.MediaEncoderListener() {

                // Runs for each frame list from frameSource when delay is used, and turns the list
                // into the single EffectFrame the encoder draws.
                private void onEffectFrames(int mode, Bitmap frame, VideoEncoder videoEncoder, List<Frame> frames) throws Exception {
                    // Null after finishRecording, so emissions that arrive late are dropped.
                    if (RecordInteractor.this.videoEncoder == null) {
                        return;
                    }

                    boolean isPortrait = isPortraitMode(mode);
                    // Created once and then reused. Its capacity is the first list's size plus one
                    // slot for the still frame outside portrait mode, so 3 frames give 4.
                    if (effects == null) {
                        int size = frames.size();
                        if (!isPortrait) {
                            size++;
                        }
                        effects = new EffectFrame[1];
                        effects[0] = new EffectFrame(size);
                    }
                    effects[0].clear();
                    if (!isPortrait) {
                        effects[0].add(new Frame(frame, portraitScale));
                    }
                    effects[0].addAll(frames);

                    RecordInteractor.this.videoEncoder.setEffects(effects);

                    // In portrait mode the movie player's pacer does the rendering, so only the
                    // other modes render here.
                    if (!isPortrait) {
                        videoEncoder.render();
                    }

                    // An encoder error ends the progress stream with that error.
                    if (videoEncoder.error != null) {
                        progressSubject.onError(videoEncoder.error);
                    }
                }

                private void onError(Throwable throwable) throws Exception {
                    progressSubject.onError(throwable);
                }

                private void onComplete() throws Exception {
                }

                // Only the video encoder needs a GL context and a frame feed, so other encoders
                // are ignored.
                @Override
                public void onPrepared(MediaEncoder e) {
                    if (!(e instanceof VideoEncoder)) {
                        return;
                    }

                    final VideoEncoder videoEncoder = (VideoEncoder) e;
                    // Uses the EGL context current on the calling thread.
                    videoEncoder.setupContext(EGL14.eglGetCurrentContext(), -2);

                    // With delay, frames come from frameSource, and the subscription is kept so
                    // finishRecording can dispose it.
                    if (useDelay) {
                        frameSubscription = frameSource.subscribe(frames -> onEffectFrames(mode, frame, videoEncoder, frames), throwable -> onError(throwable), () -> onComplete());
                    } else if (!isPortraitMode(mode)) {
                        ScheduledExecutorService scheduler = CysavikApp.getInstance().getCommonScheduler();
                        if (scheduler != null) {
                            // Without delay and outside portrait mode, the still frame is redrawn
                            // every 100 ms after a 100 ms initial delay. No scheduler means no
                            // timer.
                            frameTimer = scheduler.scheduleAtFixedRate(() -> onFrame(frame, videoEncoder), 100, 100, TimeUnit.MILLISECONDS);
                        }
                    }
                }

                // Shared by onEffectFrames and onFrame, and whichever runs first sets its
                // capacity.
                private EffectFrame[] effects;

                // Timer path: effects hold only the still frame at portraitScale.
                private void onFrame(Bitmap frame, VideoEncoder videoEncoder) {
                    if (effects == null) {
                        effects = new EffectFrame[1];
                        effects[0] = new EffectFrame(1);
                    }
                    effects[0].clear();
                    effects[0].add(new Frame(frame, portraitScale));

                    videoEncoder.setEffects(effects);

                    videoEncoder.render();

                    if (videoEncoder.error != null) {
                        progressSubject.onError(videoEncoder.error);
                    }
                }

                @Override
                public void onStopped(MediaEncoder encoderCore) {
                }
            };

            // The startMoviePlayer lambda is handed to the encoder, which decides when to call it.
            // The other inputs are the fitted size, lastFrame, the crop fields and the source
            // aspect ratio.
            videoEncoder = new VideoEncoder(muxer,
                    videoEncoderListener,
                    width,
                    height,
                    lastFrame,
                    null,
                    cropX,
                    cropY,
                    cropScale,
                    aspectRatio,
                    false,
                    () -> startMoviePlayer(mode, outputPath),
                    true,
                    "RecordInteractor Video");

            // Video progress goes through updateProgress, which scales it by the cached duration.
            videoEncoder.progressCallback = progress -> updateProgress(mode, outputPath, sourcePath, useDelay, progress);

            // The audio source is sourcePath if given, otherwise outputPath in portrait mode,
            // otherwise none. Without an audio encoder, AUTO_STOP without delay has no trigger.
            String source = null;
            if (sourcePath != null) {
                source = sourcePath;
            } else if (isPortraitMode(mode)) {
                source = outputPath;
            }

            if (source != null) {
                audioEncoder = new AudioEncoder(muxer, source);
                if (!useDelay && !isPortraitMode(mode)) {
                    // Outside portrait mode without delay, audio time drives progress, and the
                    // first callback cancels the still-frame timer. For example, 2,500,000
                    // microseconds of a 5000 ms duration gives 50.
                    audioEncoder.listener = elapsedTimeUs -> {
                        if (frameTimer != null) {
                            frameTimer.cancel(false);
                            frameTimer = null;
                        }
                        int duration = getDuration(mode, outputPath, sourcePath, useDelay);
                        setProgress((int) (0.001 * elapsedTimeUs / duration * 100d));
                    };
                }
            }

            // The muxer is prepared and started last, after each encoder that writes to it exists.
            this.muxer.prepare();
            this.muxer.startRecording();
        } catch (Exception e) {
            recording = false;
            CysavikApp.reportNonFatal(new FatalException(e));
            throw e;
        }

        return new RecordResult(true);
    }

    /**
     * Portrait only: plays the video at outputPath into the encoder's input texture on its own
     * thread.
     */
    private void startMoviePlayer(int mode, String outputPath) {
        if (isPortraitMode(mode)) {
            SurfaceTexture st = videoEncoder.outputSurface.surfaceTexture;
            // The buffer is twice the encoder's width and height, so 540 by 960 gives 1080 by
            // 1920.
            st.setDefaultBufferSize(videoEncoder.width * 2, videoEncoder.height * 2);
            Surface surface = new Surface(st);

            FramePacer framePacer = new FramePacer() {
                @Override
                public void onTick(long timestampNanos) {
                    super.onTick(timestampNanos);
                    if (videoEncoder != null) {
                        videoEncoder.timestamp = timestampNanos;
                        videoEncoder.render();
                    }
                }
            };

            MoviePlayer player;

            try {
                player = new MoviePlayer(
                        new File(outputPath), surface, framePacer);
            } catch (IOException ignored) {
                surface.release();
                return;
            }

            playerThread = new MoviePlayer.PlayerTask(player);
            // The video plays once: loopMode is copied onto the player before the thread starts.
            playerThread.loopMode = false;
            MoviePlayer.PlayerTask task = playerThread;
            task.player.loopMode = task.loopMode;
            task.thread = new Thread(task, "Movie Player");
            task.thread.start();
        }
    }

    /**
     * The progress value is treated as microseconds, since 0.001 converts it to ms. For example,
     * 1,000,000 over 4000 ms gives 25.
     */
    private void updateProgress(int mode, String outputPath, String sourcePath, boolean useDelay, long progress) {
        int duration = getDuration(mode, outputPath, sourcePath, useDelay);
        setProgress((int) (0.001 * progress / duration * 100d));
    }

    public static final String TAG = RecordInteractor.class.getSimpleName();

    /**
     * Deferred so finishRecording runs at subscription. The three maps then mark the result,
     * delete its file or resolve its path.
     */
    private Flowable<RecordResult> stopWithCommand(StopCommand stopCommand) {
        return Flowable.defer(() -> finishRecording())
        .map(result -> applyAbnormal(stopCommand, result))
                .map(result -> deleteIfAbnormal(result))
                .map(result -> applyVideoPath(stopCommand, result));
    }

    private Publisher<RecordResult> finishRecording() throws Exception {
        // Stopping when not recording, as on a second stop, yields failure.
        if (!recording) {
            return Flowable.just(new RecordResult(false));
        }

        // Cleared first so a repeated stop takes the branch above.
        recording = false;

        if (frameTimer != null) {
            frameTimer.cancel(false);
            frameTimer = null;
        }

        // Progress goes to 99 before the muxer stops and to 100 after, and then the progress
        // stream completes.
        setProgress(99);

        // The muxer's Flowable emits the output path, and each path is wrapped as a successful
        // result.
        Flowable<RecordResult> result = muxer.stopRecording().flatMap(path -> Flowable.just(new RecordResult(path)));

        // Dropping the encoder makes the frame callbacks and pacer ticks stop rendering.
        videoEncoder = null;

        setProgress(100);

        progressSubject.onComplete();

        if (playerThread != null) {
            // Asks the portrait player loop to stop, without waiting for its thread here.
            playerThread.player.stopRequested = true;
        }

        if (frameSubscription != null && !frameSubscription.isDisposed()) {
            frameSubscription.dispose();
        }

        return result;
    }

    private static RecordResult applyAbnormal(StopCommand stopCommand, RecordResult result) throws Exception {
        if (stopCommand.abnormal) {
            result.abnormal = true;
        }
        return result;
    }

    /**
     * An abnormal stop deletes the written file. Failed results carry no path and are left alone.
     */
    private static RecordResult deleteIfAbnormal(RecordResult result) throws Exception {
        if (result.success && result.abnormal) {
            File audio = new File(result.path);
            if (audio.exists()) {
                audio.delete();
            }
        }
        return result;
    }

    /**
     * Only normal successful results get their path resolved by FileResolvePresenter from type and
     * keepSource.
     */
    private static RecordResult applyVideoPath(StopCommand stopCommand, RecordResult result) throws Exception {
        if (result.success && !result.abnormal) {
            result.path = FileResolvePresenter.resolvePath(stopCommand.type, result.path, stopCommand.keepSource);
        }
        return result;
    }

    private int lastProgress = -1;

    /**
     * Drops repeats, so 49, 49, 50 emits 49 and 50.
     */
    private void setProgress(int progress) {
        if (progress == lastProgress) {
            return;
        }
        lastProgress = progress;
        progressSubject.onNext(progress);
    }

    /**
     * Starts at 0, so a new subscriber at once gets 0 or the latest progress.
     */
    private BehaviorSubject<Integer> progressSubject = BehaviorSubject.createDefault(0);

    private Publisher<RecordResult> stopAfterDelay(FinalType type, boolean keepSource, Long v) throws Exception {
        return stopWithCommand(StopCommand.create(type, keepSource));
    }

    /**
     * A false trigger yields a failure result without stopping.
     */
    private Publisher<RecordResult> stopIfRecordingRequested(FinalType type, boolean keepSource, Boolean recording) throws Exception {
        if (recording) {
            return stopWithCommand(StopCommand.create(type, keepSource));
        }
        return Flowable.just(new RecordResult(recording));
    }

    /**
     * Counterpart used with the player's stopTrigger, under the same rule.
     */
    private Publisher<RecordResult> stopIfRecording(FinalType type, boolean keepSource, Boolean recording) throws Exception {
        if (recording) {
            return stopWithCommand(StopCommand.create(type, keepSource));
        }
        return Flowable.just(new RecordResult(recording));
    }

    /**
     * Stop parameters. create makes a normal stop, and only dispose builds an abnormal one.
     */
    static final class StopCommand {

        boolean abnormal;
        FinalType type;
        boolean keepSource;

        StopCommand(boolean abnormal, FinalType type, boolean keepSource) {
            this.abnormal = abnormal;
            this.type = type;
            this.keepSource = keepSource;
        }

        public static StopCommand create(FinalType type, boolean keepSource) {
            return new StopCommand(false, type, keepSource);
        }
    }

    /**
     * Only mode 2 takes the portrait paths throughout this class.
     */
    private static boolean isPortraitMode(int mode) {
        return mode == 2;
    }

    public RecordInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler) {
        super(subscribeScheduler, observeScheduler);
    }

    public final boolean isRecording() {
        return recording;
    }

    @Override
    public final void dispose() {
        // Stops abnormally, so a recording still open is finished and its file deleted rather than
        // resolved. The result is discarded.
        stopWithCommand(new StopCommand(true, null, false))
                .subscribeOn(subscribeScheduler)
                .subscribe();
        super.dispose();
    }

    /**
     * Computed once: while the cache isn't -1, later calls return it whatever their arguments.
     */
    public final int getDuration(int mode, String outputPath, String sourcePath, boolean useDelay) {
        if (durationMs != -1) {
            return durationMs;
        }

        if (isPortraitMode(mode)) {
            durationMs = (int) AppUtils.getVideoDuration(outputPath);
        } else {
            // Outside portrait mode, only sourcePath supplies a length.
            if (!TextUtils.isEmpty(sourcePath)) {
                durationMs = (int) AppUtils.getVideoDuration(sourcePath);
            }

            // Delayed recordings last at least 5000 ms: 3200 becomes 5000, and no source (-1) also
            // becomes 5000.
            if (useDelay && 5000 > durationMs) {
                durationMs = 5000;
            }
        }

        return durationMs;
    }

    /**
     * Progress is delivered on observeScheduler, and the subscription joins the base class's
     * disposables.
     */
    public final void subscribeProgress(Consumer<Integer> onNext, Consumer<Throwable> onError) {
        disposables.add(progressSubject.observeOn(observeScheduler)
                        .subscribe(onNext, onError));
    }
}
