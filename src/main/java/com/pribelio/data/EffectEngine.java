/*
 * Plays a scene. start builds one animation state per scene object, prefetches the first bitmaps
 * and schedules the sound clips. renderFrame then advances every state by one tick of 33 ms, asks
 * the FrameFetcher for each object's bitmap, and publishes the composed EffectFrame and a percent
 * of progress. Each object plays its animations one after another. stop tears everything down,
 * whether it is called directly, the frame count is reached, or the frames can't be awaited.
 * project must be set before start, and the maps keyed by object name hash code are shared by
 * start, renderFrame and stop.
 */
package com.pribelio.data;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.cysavik.app.CysavikApp;
import com.pribelio.data.model.SceneAnimation;
import com.pribelio.data.model.EffectFrame;
import com.pribelio.data.model.Frame;
import com.pribelio.data.model.Scene;
import com.pribelio.data.model.SceneObject;
import com.pribelio.data.model.SoundClip;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EffectEngine {
    private static final String TAG = EffectEngine.class.getSimpleName();

    public static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors() * 2;

    public float volume = 0.8f;
    public Scene project;
    /**
     * Receives each composed frame from renderFrame, and an empty frame when playback stops.
     */
    public PublishSubject<EffectFrame> frameSubject = PublishSubject.create();
    /**
     * Carries percent values from 0 to 100.
     */
    public PublishSubject<Integer> progressSubject = PublishSubject.create();
    public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    public FrameFetcher renderer = new FrameFetcher(new EffectBitmapCache(), THREAD_COUNT);
    private final int width;
    private final int height;
    /**
     * Both maps are keyed by the object name's hashCode: sequences holds each object's ordered
     * animations and animators the one now playing. Two names with the same hash overwrite each
     * other.
     */
    private HashMap<Integer, EffectSequence> sequences;
    private HashMap<Integer, AnimationState> animators;
    public CompositeDisposable disposables;
    private List<ScheduledFuture> scheduledTasks;
    public MediaPlayer mediaPlayer;

    public EffectEngine(int width, int height) {
        this.width = width;
        this.height = height;
        this.sequences = new HashMap<>();
        this.animators = new HashMap<>();
        this.currentFrame = new EffectFrame();
        this.disposables = new CompositeDisposable();
        this.scheduledTasks = new ArrayList<>();
    }

    public EffectFrame currentFrame;
    private int frameCounter;
    private long renderStartTime;

    /**
     * Progress reaches the listener at most once per 33 ms and on the main thread. It is added to
     * disposables, so disposing that composite ends every listener.
     */
    public final Disposable subscribeProgress(Consumer<Integer> listener) {
        Disposable disposable =
                progressSubject
                        .sample(33, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(listener, Throwable::printStackTrace);
        disposables.add(disposable);

        return disposable;
    }

    public final void start() {
        int index = 0;
        for (SceneObject obj : project.getObjects()) {
            Frame frame = new Frame(obj);
            frame.position = index;
            List<SceneAnimation> animations = new ArrayList<>(); //filter for sequence
            // Keeps project order, which becomes the play order renderFrame follows when one
            // animation finishes.
            for (SceneAnimation animation : project.getAnimations()) {
                if (animation.object.equals(obj.name)) {
                    animations.add(animation);
                }
            }
            EffectSequence sequence = new EffectSequence(frame, animations);
            // Every object needs at least one matching animation, because an empty list makes
            // get(0) throw.
            AnimationState state = new AnimationState(sequence.frame, sequence.animations.get(0));
            animators.put(obj.name.hashCode(), state);
            sequences.put(obj.name.hashCode(), sequence);
            index++;
        }
        project.getFrameCount();
        renderer.preallocateTasks(project.getObjects().size());
        for (SceneAnimation animation: project.getAnimations()) {
            // Warms the cache with the first bitmap of each animation, using the same
            // project-name/frame key format that renderFrame requests.
            renderer.prefetch(project.getName() + "/" + animation.frames.get(0));
        }
        // stop does nothing until this flag is set.
        rendering = true;
        for (SoundClip clip: project.getSounds()) {
            String path =  EffectBitmapCache.DIRECTORY + project.getName() + "/" + clip.filename;
            // Clip start is in seconds, so a start of 1.5 schedules playback after 1500 ms. The
            // futures are kept so stop can cancel clips that haven't played yet.
            scheduledTasks.add(CysavikApp.getInstance().scheduleOnCommon(() -> playSound(path), (long) (clip.start * 1000)));
        }
    }

    /**
     * The field is nulled after release so that a second call does nothing.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean rendering;

    public final void stop() {
        new StringBuilder("stopRendering mRendering = ").append(rendering);
        // The guard makes a repeated stop a no-op, which matters because renderFrame also calls
        // stop.
        if (rendering) {
            frameSubject.onNext(new EffectFrame());
            for (ScheduledFuture task: scheduledTasks) {
                // Passing true also interrupts a sound task that is already running.
                task.cancel(true);
            }
            sequences.clear();
            currentFrame.setEnabled(false);
            currentFrame.clear();
            animators.clear();
            renderer.reset();
            // Resetting the counter lets a later start report progress from zero again.
            frameCounter = 0;
            releasePlayer();
            rendering = false;
        }
    }

    private static final class EffectSequence {
        Frame frame;
        List<SceneAnimation> animations;

        public EffectSequence(Frame frame, List<SceneAnimation> animations) {
            this.frame = frame;
            this.animations = animations;
        }
    }

    /**
     * Releasing first keeps a single MediaPlayer, so a new clip cuts off the one still playing.
     * prepare blocks until the file is loaded, and failures are only printed.
     */
    private void playSound(String soundName) {
        try {
            releasePlayer();
            new StringBuilder("playSound ").append(soundName).append(" mVolume = ").append(volume);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(soundName);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tracks one object's progress through one animation, counted in ticks of 33 ms.
     */
    private static final class AnimationState {
        Frame frame;
        SceneAnimation animation;
        int delayCounter;
        int frameIndex;
        int delayFrames;
        private int totalFrames;

        float alphaStep;
        float scaleStep;
        float rotationStep;
        float xStep;
        float yStep;

        AnimationState(Frame frame, SceneAnimation animation) {
            this.frame = frame;
            this.animation = animation;

            frameIndex = 0;
            // For example, a duration of 1.0 s gives 1000 / 33 = 30 ticks, and a start of 0.5 s
            // gives 500 / 33 = 15 delay ticks.
            totalFrames = (int) (animation.duration * 1000) / 33;
            delayFrames = (int) (animation.start * 1000) / 33;

            // Steps are taken from the frame's values at construction time. A following animation
            // therefore continues from wherever the previous one left the shared frame. For
            // example, endX 300 from x 0 over 30 ticks moves 10 per tick.
            alphaStep = (animation.endOpacity - frame.alpha) / totalFrames;
            scaleStep = (animation.endScale - frame.scale) / totalFrames;
            rotationStep = (animation.rotation - frame.rotation) / totalFrames;
            xStep = (animation.endX - frame.x) / totalFrames;
            yStep = (animation.endY - frame.y) / totalFrames;
        }

        /**
         * frameIndex rises by one per moving tick, so this becomes true after exactly totalFrames
         * moving ticks.
         */
        public final boolean isFinished() {
            return frameIndex == totalFrames;
        }
    }

    /**
     * Pairs a disposable with an engine. The public disposable field must be assigned before
     * dispose or isDisposed is called.
     */
    public static final class EngineDisposable implements Disposable {

        public Disposable disposable;

        public EffectEngine engine;

        public EngineDisposable(EffectEngine engine) {
            this.engine = engine;
        }

        @Override
        public final void dispose() {
            disposable.dispose();
        }

        @Override
        public final boolean isDisposed() {
            return disposable.isDisposed();
        }

        public final boolean isStopped() {
            return engine.currentFrame == null || !engine.currentFrame.isEnabled();
        }

        @Override
        public final String toString() {
            return "EngineWrapper{" +
                    "isStopped=" + isStopped() +
                    ", mEngine=" + engine +
                    '}';
        }
    }

    /**
     * Runs one tick for every object and publishes the result. It returns the emitted frame, or a
     * fresh empty frame when awaiting the bitmaps fails.
     */
    public static EffectFrame renderFrame(EffectEngine engine) {
        engine.renderStartTime = System.currentTimeMillis();
        engine.currentFrame.clear();
        // setValue replaces the state through the entry, which HashMap allows during iteration
        // without the ConcurrentModificationException a put could cause.
        for (HashMap.Entry<Integer, AnimationState> state : engine.animators.entrySet()) {
            if (state.getValue().isFinished()) {
                List<SceneAnimation> objectAnimations = engine.sequences.get(state.getKey()).animations;
                // indexOf locates the running animation in play order. The last one has no
                // successor, so its finished state is kept and the object holds its final pose.
                int currentIndex = objectAnimations.indexOf(state.getValue().animation);
                SceneAnimation next = null;
                if (currentIndex < objectAnimations.size() - 1) {
                    next = objectAnimations.get(currentIndex + 1);
                }
                if (next != null) {
                    new StringBuilder("set next animation on ").append(state.getKey());
                    state.setValue(new AnimationState(state.getValue().frame, next));
                }
            }
            AnimationState animationState = state.getValue();
            Frame frame;
            // The counter is compared with <= before it is incremented, so the delay lasts
            // delayFrames + 1 ticks. With delayFrames 15, counter values 0 to 15 hold the frame
            // for 16 ticks.
            boolean delay = animationState.delayFrames > 0 && animationState.delayCounter <= animationState.delayFrames;
            if (delay) {
                animationState.delayCounter++;
            }
            if (delay || animationState.isFinished()) {
                frame = animationState.frame;
            } else {
                if (animationState.rotationStep != 0) {
                    float newRotation = animationState.frame.rotation + animationState.rotationStep;
                    // The flag is raised only when the rotation actually changes on this tick.
                    animationState.frame.rotationUpdated = animationState.frame.rotation != newRotation;
                    animationState.frame.rotation = newRotation;
                }
                if (animationState.scaleStep != 0) {
                    animationState.frame.setScale(animationState.frame.scale + animationState.scaleStep);
                }
                if (animationState.alphaStep != 0) {
                    animationState.frame.setAlpha(animationState.frame.alpha + animationState.alphaStep);
                }
                if (animationState.xStep != 0) {
                    animationState.frame.setX(animationState.frame.x + animationState.xStep);
                }
                if (animationState.yStep != 0) {
                    animationState.frame.setY(animationState.frame.y + animationState.yStep);
                }
                // The bitmap key below uses this new index, so delay ticks show frame 0 and the
                // first moving tick shows frame 1.
                animationState.frameIndex++;
                frame = animationState.frame;
            }
            // The index is clamped to the last bitmap. With 10 frames and frameIndex 12, the key
            // uses frame 9, so a short bitmap list holds on its last image.
            String key = engine.project.getName()
                    + '/'
                    + state.getValue().animation.frames.get(state.getValue().frameIndex < state.getValue().animation.frames.size() ? state.getValue().frameIndex : state.getValue().animation.frames.size() - 1);
            engine.renderer.requestFrame(frame, key);
            // Prefetches the next bitmap with the same clamping, so the following tick finds it
            // ready.
            engine.renderer.prefetch(engine.project.getName()
                    + '/'
                    + state.getValue().animation.frames.get(state.getValue().frameIndex + 1 < state.getValue().animation.frames.size() ? state.getValue().frameIndex + 1 : state.getValue().animation.frames.size() - 1));
        }
        // On a false result the engine emits an empty frame, reports 100 percent and stops.
        if (!engine.renderer.awaitFrames(engine.currentFrame)) {
            engine.currentFrame.setEnabled(false);
            EffectFrame emptyFrame = new EffectFrame();
            engine.frameSubject.onNext(emptyFrame);
            engine.progressSubject.onNext(100);
            engine.stop();
            return emptyFrame;
        }

        // Computed before the end check. For example, frameCounter 45 of a frame count of 90 gives
        // 50.
        int progress = (int) (engine.frameCounter / (float) engine.project.getFrameCount() * 100);
        engine.frameSubject.onNext(engine.currentFrame);
        engine.progressSubject.onNext(progress);
        // The counter runs from 0 up to the frame count inclusive, so frame count + 1 composed
        // frames go out before the cleared one. stop then resets the counter.
        if (engine.frameCounter >= engine.project.getFrameCount()) {
            engine.currentFrame.setEnabled(false);
            engine.progressSubject.onNext(100);
            engine.currentFrame.clear();
            engine.frameSubject.onNext(engine.currentFrame);
            new StringBuilder("animations is end STOP ").append(engine.frameCounter);
            engine.stop();
            return engine.currentFrame;
        }
        engine.frameCounter++;
        new StringBuilder("render time ").append(System.currentTimeMillis() - engine.renderStartTime);
        return engine.currentFrame;
    }
}
