/*
 * A FrameLayout holding the camera editor controls: a horizontal effects strip, plus record,
 * flash, camera-switch and gallery buttons. These controls are wired to an EditorControlPerformer
 * host and an AnimationController. While the panel is attached, taps on strip items arrive through
 * the adapter's clickSubject, and loadItem routes each tap by item type into a video-effect
 * download, an AR animation toggle or an AR model download. Strip touches are blocked while a
 * download runs. setMode switches among modes 0 to 3, changing button visibility, icons and
 * whether the record button acts as a simple tap. The performer and animation controller must be
 * set before modes, taps or record events reach them, because those paths use them without null
 * checks.
 */
package com.telrorix.presentation.main.control;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.injection.view.binding.ViewBinder;
import com.telrorix.effects.model.EffectItem;
import com.telrorix.presentation.main.control.holder.BaseViewHolder;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.ArPanel;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;
import com.cysavik.database2.ARModel;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.DownloadException;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.AnimationDownloadTask;
import com.cysavik.service.download.tasks.BaseDownloadTask;
import com.cysavik.snapbutton.SnaapRecordBtn;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.helper.TouchInterceptBlocker;
import com.cysavik.ui.view.FlashBtn;
import com.cysavik.ui.view.GalleryButton;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableOnErrorNext;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.reactivestreams.Publisher;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ControlPanel extends FrameLayout {
    /**
     * Set by ControlPanelInjector. resolveAnimation queues animation download tasks on it.
     */
    @Inject DownloadClient downloader;
    private AnimationController animationController;
    public RecyclerView effectsRecycler;
    public StickerAdapter effectsAdapter;
    /**
     * Added to the strip while a download runs and removed when the download ends or fails.
     * addTouchListener, removeTouchListener, resetControls and the download observer's error path
     * all add or remove it.
     */
    public RecyclerView.OnItemTouchListener touchListener;
    public FlashBtn flashButton;
    public SnaapRecordBtn recordButton;
    /**
     * Holds the subscribers of queued download tasks. onDetachedFromWindow clears it, which ends
     * those subscribers.
     */
    private CompositeDisposable disposables;
    public View switchButton;
    public GalleryButton galleryButton;
    public EditorControlPerformer performer;
    /**
     * Ranges over 0 to 3 through setMode. switchCamera reports mode 2 as image mode and every
     * other mode as video mode. Mode 3 alone disables the switch button during recording.
     */
    private int mode;
    /**
     * Static, so every panel shares it. It is cleared when a recording starts, and
     * resolveAnimation appends the name of each animation prepared while the record button reports
     * recording.
     */
    public static List<String> pendingAnimationNames = new ArrayList<>();
    /**
     * Holds the performer download most recently started by unwrapLoad. The download observer's
     * onComplete checks whether it is still live.
     */
    Disposable loadSubscription;
    private Disposable subscription;
    private SnaapRecordBtn.RecordListener recordListener;
    public static String sharedModelName;
    /**
     * Effects held back by setEffects while the performer is interactive and orientation is
     * nonzero. The field is set back to null once a list is applied.
     */
    public List<? extends EffectItem> pendingEffects;
    /**
     * A value of 0 lets setEffects apply a new list at once, whatever the interactive state.
     */
    public int orientation;
    /**
     * Shows the flash button and hands it the controller only when the performer supplies one;
     * otherwise the button is hidden but keeps its space. scheduleFlashUpdate posts this with a
     * 500 ms delay, and detach removes any pending post.
     */
    private Runnable flashUpdater = new Runnable() {
        @Override
        public final void run() {
            new StringBuilder("invalidateFlash flashController exist ").append(performer.getFlashController() != null);
            if (performer.getFlashController() != null) {
                flashButton.setVisibility(VISIBLE);
                flashButton.setFlashController(performer.getFlashController());
            } else {
                flashButton.setVisibility(INVISIBLE);
            }
        }
    };


    /**
     * Every constructor finishes in initViews, so the child views exist as soon as construction
     * returns.
     */
    public ControlPanel(@NonNull Context context) {
        super(context);
        initViews();
    }

    public ControlPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ControlPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ControlPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Writes a fixed model name into the adapter. getSelectedModelName reads the same field back,
     * and selectArModel overwrites it when a model finishes loading.
     */
    public final void selectDefaultModel() {
        effectsAdapter.defaultModelName = "ar_museum_skater";
    }

    public String getSelectedModelName() {
        return effectsAdapter.defaultModelName;
    }

    /**
     * Views are looked up only after inflate adds the layout to this panel. setVideoMode needs
     * recordButton to be found first, which is why it comes after the lookup.
     */
    private void initViews() {
        new StringBuilder("editor_view init parent ").append(getParent() != null);
        ViewBinder.inject(this);
        inflate(getContext(), R.layout.editor_controller, this);
        effectsRecycler = (RecyclerView) findViewById(R.id.effects_recycler);
        // The strip lays out in reverse for right-to-left locales.
        effectsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, AppUtils.isRtlDirection()));
        effectsRecycler.setHasFixedSize(true);
        effectsAdapter = new StickerAdapter(Collections.<EffectItem>emptyList());
        effectsRecycler.setAdapter(effectsAdapter);

        final int padding = AppUtils.dpToPx(10, getContext());

        // Gives each item a full padding gap on both sides, except half on the outer edge of the
        // first and last items. For example, if padding is 20 px, the first item gets left 10 and
        // right 20, and the last item gets left 20 and right 10. A single item gets 10 on both
        // sides.
        effectsRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int pos = parent.getChildLayoutPosition(view);
                outRect.left = pos == 0 ? padding / 2 : padding;
                outRect.right = pos == parent.getAdapter().getItemCount() - 1 ? padding / 2 : padding;
            }
        });

        touchListener = new TouchInterceptBlocker();

        disposables = new CompositeDisposable();


        recordButton = (SnaapRecordBtn) findViewById(R.id.record_btn);
        recordButton.setMask(R.drawable.editors_main_action_button_mask);
        recordButton.setSrcBitmap(R.drawable.editors_main_action_button_idle);
        recordButton.setSrcSelectedBitmap(R.drawable.editors_main_action_button);
        recordButton.setCenterIcon(R.drawable.editors_main_action_photo);
        // The panel starts in simple-tap, photo-style mode until setMode says otherwise.
        setVideoMode(false);
        // The listener is kept in a field so that onAttachedToWindow can install it again after
        // onDetachedFromWindow has set it to null.
        recordButton.setRecordListener(recordListener = new SnaapRecordBtn.RecordListener() {
            @Override
            public final boolean canStartRecord() {
                new StringBuilder("onStart mSnaapRecordBtn.isSimpleClickable() ").append(recordButton.simpleClickable);
                if (!recordButton.simpleClickable) {
                    if (performer.canStartRecording()) {
                        final boolean started = performer.startRecording();
                        if (started) {
                            galleryButton.animate().alpha(0f).setDuration(150).start();
                            pendingAnimationNames.clear();
                            if (mode == 3)
                                AppUtils.setEnabledWithQuarterAlpha(switchButton, false);
                            if (performer.isEffectsPanelVisible())
                                effectsAdapter.setSelectionMode(true);
                        }
                        return started;
                    } else {
                        resetControls();
                        return false;
                    }
                } else {
                    performer.stopRecording();
                }
                return true;
            }

            @Override
            public final void onTakePhoto() {
            }

            @Override
            public final void onRecordStop(boolean isManually) {

                new StringBuilder("onStop mSnaapRecordBtn.isSimpleClickable() ").append(recordButton.simpleClickable).append(" isManually ").append(isManually);
                if (recordButton.simpleClickable) {
                    if (isManually)
                        performer.stopRecording();
                } else {
                    if (mode == 3)
                        AppUtils.setEnabledWithQuarterAlpha(switchButton, true);
                    if (performer.isInteractive())
                        effectsAdapter.setSelectionMode(false);
                    performer.setPreviewActive(false);
                    if (performer.isEffectsPanelVisible())
                        effectsAdapter.setSelectionMode(false);
                }
            }
        });
        flashButton = (FlashBtn) findViewById(R.id.flash_btn);
        flashButton.setStoreKey("fgdfgdsiodfgoinoxinq[qww47");

        switchButton = findViewById(R.id.switch_btn);
        switchButton.setOnClickListener(o -> switchCamera(o));
        galleryButton = (GalleryButton) findViewById(R.id.gallery);
        galleryButton.setOnClickListener(this::openGallery);
    }

    /**
     * Toggles the camera and refreshes the flash button after one second, because flash support
     * depends on the new camera. The analytics label is the opposite of the camera label read
     * after the toggle.
     */
    private void switchCamera(View view) {
        performer.toggleCamera();
        flashButton.refreshDelayed(1000L);
        GoogleAnalyticsTracker.sendEvent(mode == 2 ? "Image mode" : "Video mode",
                "Switch camera", performer.getCameraLabel().equals("Front") ? "Back" : "Front");
    }

    private void openGallery(View view) {
        performer.showGallery();
    }

    /**
     * Video mode makes the record button a press-to-record control. Photo mode makes it a simple
     * tap.
     */
    public void setVideoMode(boolean isVideo) {
        recordButton.setSimpleClickable(!isVideo);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // BUFFER keeps every click, and flatMap runs the loads for different items at once. This
        // subscription is disposed in onDetachedFromWindow and created again on each attach, as is
        // the record listener that detach clears.
        recordButton.setRecordListener(recordListener);
        subscription = effectsAdapter.clickSubject.toFlowable(BackpressureStrategy.BUFFER)
                .flatMap((Function<EffectItem, Publisher<?>>) this::loadItem)
                .subscribe((Consumer<Object>) ControlPanel::consume, this::handleError);
    }


    /**
     * Item type 1 prepares a video-effect animation, type 2 toggles an AR animation, and type 3
     * downloads and selects an AR model. Any other type yields an empty stream, so the tap has no
     * effect.
     */
    private Publisher<?> loadItem(EffectItem effectItem) throws Exception {
        switch (effectItem.getItemType()) {
            case 1: {
                return prepareAnimation(effectItem.getVideoEffect());
            }
            case 2: {
                String animation = effectItem.getArAnimation();
                // selectEffect receives the same animation name twice, once from the closure and
                // once from the emitted value.
                return Flowable.just(animation)
                        .flatMap((Function<String, Publisher<String>>) s -> selectEffect(animation, s))
                        .doOnNext(s -> {
                            toggleEffect(s);
                        });
            }
            case 3: {
                ARModel arModel = effectItem.getArModel();

                // Touches are blocked before the model download starts. selectArModel lifts the
                // block when the progress stream completes, releaseOnError when it fails.
                addTouchListener();

                // Progress values reach the adapter on the main thread. Completion selects the
                // model and lifts the touch block. Each progress value is mapped to the model
                // itself, and a failure ends only this stream through releaseOnError.
                return Flowable.just(arModel)
                        .flatMap((Function<ARModel, Publisher<Integer>>) this::loadArModel)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(integer -> {
                            showArModelProgress(arModel, integer);
                        })
                        .doOnComplete(() -> {
                            selectArModel(arModel);
                        })
                        .map(integer -> mapModel(arModel, integer))
                        .onErrorResumeNext((Throwable e) -> releaseOnError(e));
            }

            default:
                return Flowable.empty();
        }
    }

    /**
     * Drops the progress value so that the stream emits the model for each progress step.
     */
    private static ARModel mapModel(ARModel model, Integer integer) throws Exception {
        return model;
    }

    /**
     * Prints the stack trace and shows a generic toast. As the click subscription's error handler,
     * any error that reaches it there ends that subscription until the next attach.
     */
    private void handleError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        MessageHelper.showToastInContext(getContext(), getContext().getString(R.string.something_wrong));
    }

    /**
     * A failed load ends only its own stream: the block is lifted and the error shown, and the
     * click subscription goes on serving later taps.
     */
    private <T> Flowable<T> releaseOnError(Throwable throwable) throws Exception {
        removeTouchListener();
        handleError(throwable);
        return Flowable.empty();
    }

    /**
     * Emitted values are ignored; all the work happens in the side effects of each item's stream.
     */
    private static void consume(Object o) throws Exception {

    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing the click subscription and clearing the download subscribers stop callbacks
        // into a detached view. The record listener is re-installed on the next attach.
        super.onDetachedFromWindow();
        subscription.dispose();
        disposables.clear();
        recordButton.setRecordListener(null);
        flashButton.setFlashController(null);
        removeCallbacks(flashUpdater);
    }

    /**
     * The list is applied at once when forced, when the performer is not interactive, or when
     * orientation is 0. Applying it also removes any touch handler installed by setTouchHandler.
     * Otherwise the list waits in pendingEffects.
     */
    public final void setEffects(List<? extends EffectItem> effects, boolean isForce) {
        new StringBuilder("updateEffects size ").append(effects.size()).append(" orientation ").append(orientation);
        if (isForce || !performer.isInteractive() || orientation == 0) {
            pendingEffects = null;
            effectsAdapter.updateItems(effects);
            effectsRecycler.setOnTouchListener(null);
        } else {
            pendingEffects = effects;

        }
    }

    /**
     * Empties the strip and sends every touch on it to the AR panel. The strip itself then handles
     * none of them.
     */
    public final void setTouchHandler(final ArPanel<ArPanel.ArPanelListener> touchHandler) {
        effectsAdapter.updateItems(Collections.emptyList());

        effectsRecycler.setOnTouchListener((v, event) -> dispatchTouch(touchHandler, v, event));
    }

    /**
     * Always returns true so the strip consumes the event, even when there is no handler to
     * receive it.
     */
    private static boolean dispatchTouch(ArPanel<? extends ArPanel.ArPanelListener> touchHandler, View v, MotionEvent event) {
        if (touchHandler != null) {
            touchHandler.dispatchTouchEvent(event);
        }
        return true;
    }

    /**
     * Together with removeTouchListener, this brackets a download: the blocking listener and
     * adapter selection mode are switched on and off as a pair.
     */
    private void addTouchListener() {
        effectsRecycler.addOnItemTouchListener(touchListener);
        effectsAdapter.setSelectionMode(true);
    }

    public final void removeTouchListener() {
        effectsRecycler.removeOnItemTouchListener(touchListener);
        effectsAdapter.setSelectionMode(false);
    }

    /**
     * Marks a single animation item as disabled while it downloads; it is used on large screens
     * instead of blocking the whole strip.
     */
    private void setAnimationLoading(com.cysavik.database1.Animation animation) {
        effectsAdapter.setAnimationDisabled(true, animation);
    }

    public void setAnimationController(AnimationController controller) {
        animationController = controller;
    }


    /**
     * Source of the AR animation loads, their progress and the selection state that selectEffect
     * and toggleEffect consult and update.
     */
    public interface AnimationController {
        Flowable<String> loadEffect(String animationName);

        Flowable<Integer> observeProgress();

        void updateSelection(List<String> animations, String highlighted);

        boolean isSelected(String name);

        Flowable<Integer> observeDownloadProgress(@NonNull String name);
    }

    /**
     * Host of camera, recording and download operations. The panel calls it for every action and
     * state query.
     */
    public interface EditorControlPerformer {
        boolean isSnapEnabled();

        void toggleCamera();

        boolean isInteractive();

        void setPreviewActive(boolean active);

        void showGallery();

        String getCameraLabel();

        FlashBtn.FlashController getFlashController();

        boolean canStartRecording();

        boolean startRecording();

        void stopRecording();

        boolean isLocked();

        boolean isEffectsPanelVisible();

        Disposable downloadAnimation(com.cysavik.database1.Animation animation, Consumer<Integer> onNext);

        int getActiveDownloads();
    }

    /**
     * Schedules a flash refresh so that, after 500 ms, the flash button reflects the flash
     * controller of the new performer.
     */
    public void setEditorControlPerformer(EditorControlPerformer performer) {
        new StringBuilder("setEditorControlPerformer ").append(performer != null);
        this.performer = performer;
        scheduleFlashUpdate();
    }

    private void scheduleFlashUpdate() {
        postDelayed(flashUpdater, 500);
    }

    /**
     * Loading starts only for an unselected effect while fewer than 6 are selected. A click on an
     * effect still loading is ignored. Otherwise the name is emitted at once, so toggleEffect
     * deselects it, or does nothing at the limit.
     */
    private Publisher<String> selectEffect(String effectName, String animationName) throws Exception {
        if (effectsAdapter.highlightedAnimations.contains(effectName)) {
            return Flowable.empty();
        }
        // A new load starts only for an unselected effect while fewer than 6 effects are selected.
        if (!animationController.isSelected(effectName)
                && effectsAdapter.selectedAnimations.size() < 6) {
            effectsAdapter.highlightedAnimations.add(effectName);
            effectsAdapter.notifyItemChanged(effectsAdapter.findAnimationPosition(effectName));
            // Equivalent to onErrorResumeNext: a failed load still emits the name, so toggleEffect
            // clears the highlight and adds the effect to the selection.
            Flowable<String> loadEffect = animationController.loadEffect(effectName).observeOn(AndroidSchedulers.mainThread());
            // on a loading error the effect name is emitted instead
            Function<Throwable, Publisher<String>> resumeFunction = throwable -> Flowable.just(effectName);
            ObjectHelper.requireNonNull(resumeFunction, "resumeFunction is null");
            return RxJavaPlugins.onAssembly(new FlowableOnErrorNext(loadEffect, resumeFunction, false));
        } else {
            return Flowable.just(effectName);
        }
    }

    /**
     * Removes the name from the highlighted set, then toggles its selection. For example, with [a,
     * b, c] selected, toggling b gives [a, c] and refreshes both b and c, because c's order number
     * moved from 3 to 2. The limit callback fires when the count falls from 6 to 5 or reaches 6.
     */
    private void toggleEffect(String animationName) throws Exception {
        StickerAdapter adapter = effectsAdapter;
        adapter.highlightedAnimations.remove(animationName);
        int index = adapter.selectedAnimations.indexOf(animationName);
        int position = adapter.findAnimationPosition(animationName);
        if (index != -1) {
            adapter.selectedAnimations.remove(index);
            adapter.notifyItemChanged(position);
            // the items after the removed one change their selection order
            if (adapter.selectedAnimations.size() > index) {
                for (; index < adapter.selectedAnimations.size(); index++) {
                    adapter.notifyItemChanged(adapter.findAnimationPosition(adapter.selectedAnimations.get(index)));
                }
            }
            if (adapter.selectedAnimations.size() == 5) {
                adapter.onSelectionLimitChanged();
            }
        } else if (adapter.selectedAnimations.size() < 6) {
            adapter.selectedAnimations.add(animationName);
            adapter.notifyItemChanged(position);
            if (adapter.selectedAnimations.size() == 6) {
                adapter.onSelectionLimitChanged();
            }
        }
        animationController.updateSelection(effectsAdapter.selectedAnimations, animationName);
    }

    /**
     * Returns early when the mode is unchanged. Otherwise the panel resets first so that no
     * recording or touch block carries over. Modes 0 and 1 fade out flash, switch and gallery and
     * enable recording as the performer allows. Mode 2 is photo and mode 3 is video; both show all
     * the buttons and reload the latest gallery item.
     */
    public void setMode(int mode) {
        if (this.mode == mode)
            return;
        removeTouchListener();
        resetControls();
        this.mode = mode;
        // The flash button takes space only in modes 2 and 3; in modes 0 and 1 it is also faded
        // out below.
        if (mode != 0 && mode != 1) {
            flashButton.setVisibility(VISIBLE);
        } else {
            flashButton.setVisibility(INVISIBLE);
        }
        flashButton.forceOff();
        flashButton.setStayUpForeverMode(false);
        flashButton.cancelPendingRefresh();
        switch (mode) {
            case 0: {
                setVideoMode(false);

                flashButton.animate().alpha(0f).setDuration(150).start();
                switchButton.animate().alpha(0f).setDuration(150).start();
                recordButton.setCenterIcon(R.drawable.editors_main_action_ar_send);
                recordButton.setEnabled(performer.isSnapEnabled());
                galleryButton.animate().alpha(0f).setDuration(150).start();

                break;
            }
            case 1: {
                setVideoMode(true);

                flashButton.animate().alpha(0f).setDuration(150).start();
                switchButton.animate().alpha(0f).setDuration(150).start();
                recordButton.setCenterIcon(R.drawable.editors_main_action_video);
                recordButton.setEnabled(performer.isSnapEnabled());
                galleryButton.animate().alpha(0f).setDuration(150).start();

                break;
            }
            case 2: {
                setVideoMode(false);
                flashButton.animate().alpha(1f).setDuration(150).start();
                flashButton.refreshDelayed(500L);
                switchButton.animate().alpha(1f).setDuration(150).start();
                recordButton.setCenterIcon(R.drawable.editors_main_action_photo);
                recordButton.setEnabled(true);
                galleryButton.animate().alpha(1f).setDuration(150).start();
                galleryButton.loadLatestPhoto();
                scheduleFlashUpdate();
                break;
            }
            case 3: {
                setVideoMode(true);

                // Only video mode keeps the flash light on during capture.
                flashButton.setStayUpForeverMode(true);
                flashButton.animate().alpha(1f).setDuration(150).start();
                flashButton.refreshDelayed(500L);
                switchButton.animate().alpha(1f).setDuration(150).start();
                recordButton.setCenterIcon(R.drawable.editors_main_action_video);
                recordButton.setEnabled(true);
                galleryButton.animate().alpha(1f).setDuration(150).start();

                galleryButton.loadLatestVideo();
                scheduleFlashUpdate();
                break;
            }
        }
    }

    /**
     * Stops the record button, turns the preview back on, lifts the touch block and ends selection
     * mode. In mode 3 it also re-enables the switch button that a recording disabled.
     */
    public final void resetControls() {
        flashButton.forceOff();
        recordButton.stopRecording(true, false);
        performer.setPreviewActive(true);
        effectsRecycler.removeOnItemTouchListener(touchListener);
        effectsAdapter.setSelectionMode(false);
        if (mode == 3)
            AppUtils.setEnabledWithQuarterAlpha(switchButton, true);
    }

    public void setSnapBtnEnabled(boolean isEnabled) {
        recordButton.setEnabled(isEnabled);
    }

    /**
     * The first map runs on the subscribing thread and touches views, so callers subscribe on the
     * main thread. unwrapLoad then runs on the common pool, and a failure is released on the main
     * thread.
     */
    public final Flowable<Animation> prepareAnimation(com.cysavik.database1.Animation animation) {
        // resolveAnimation decides whether a download is needed. The LoadResult it returns tells
        // unwrapLoad whether to start the performer download on the common pool.
        return Flowable.just(animation)
                .map((com.cysavik.database1.Animation requested) -> resolveAnimation(animation, requested))
                .observeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
                .map((LoadResult animation1) -> unwrapLoad(animation1))
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext((Throwable e) -> releaseOnError(e));
    }

    /**
     * When loading is true, starts the performer download and keeps its disposable for the
     * completion check in the download observer. The animation is returned either way.
     */
    private Animation unwrapLoad(LoadResult animation) throws Exception {
        Animation out = animation.animation;
        if (!animation.loading)
            return out;
        loadSubscription = performer.downloadAnimation(out, (Integer p) -> onDownloadProgress(out, p));
        return out;
    }

    /**
     * An animation not yet on the device is queued as a download task and returns not loading.
     * When that task completes, prepareAnimation runs again and takes the exists branch. An
     * animation on the device returns not loading if it is disabled or if too many downloads are
     * active; otherwise it is marked loading and returns loading.
     */
    private LoadResult resolveAnimation(Animation animation, Animation requested) throws Exception {
        if (recordButton.recording)
            pendingAnimationNames.add(animation.getName());

        if (!requested.exist()) {
            if (StickerAdapter.isLargeScreen()) {
                setAnimationLoading(requested);
            } else {
                addTouchListener();
            }
            ProgressObserver progressObserver = new ProgressObserver() {
                @Override
                public final void onNext(Object integer) {
                    super.onNext(integer);
                    int next = (Integer) integer;
                    // Values above 1 are shown one lower, so a reported 100 shows as 99 and only
                    // onComplete sets 100. Values 0 and 1 are shown unchanged.
                    if (next > 1)
                        next--;
                    effectsAdapter.setDownloadProgress(requested, next);
                }

                @Override
                public final void onError(Throwable e) {
                    super.onError(e);
                    DownloadException ex = new DownloadException(e);
                    CysavikApp.reportNonFatal(ex);
                    // The strip and messages are touched only while the panel is still in a
                    // window.
                    if (ViewCompat.isAttachedToWindow(ControlPanel.this)) {
                        effectsRecycler.removeOnItemTouchListener(touchListener);
                        effectsAdapter.setSelectionMode(false);
                        if (e instanceof LowMemoryException) {
                            MessageHelper.showLowStorageWarning();
                        } else {
                            MessageHelper.showNetworkError();
                        }
                    }
                }

                @Override
                public final void onComplete() {
                    super.onComplete();
                    effectsAdapter.setDownloadProgress(requested, 100);
                    // The second pass runs only when no performer download is live or the
                    // performer is interactive, and it is skipped entirely while the performer is
                    // locked.
                    if (loadSubscription == null || loadSubscription.isDisposed() || performer.isInteractive()) {
                        removeTouchListener();
                        if (!performer.isLocked())
                            prepareAnimation(requested).subscribe();
                    }
                }
            };

            BaseDownloadTask<com.cysavik.database1.Animation> task = new AnimationDownloadTask(requested, progressObserver, false);
            // Registering the subscriber lets detach end this download's callbacks.
            disposables.add(task.getSubscriber());
            downloader.addTask(task);
            return new LoadResult(requested, false);
        } else {
            if (requested.isDisabled()) {
                return new LoadResult(requested, false);
            } else {
                // For example, with a span count of 3, a fourth active download is allowed, but a
                // fifth is refused with a toast.
                if (performer.getActiveDownloads() > StickerAdapter.getSpanCount()) {
                    MessageHelper.postStringToastDefault(R.string.at_animation_loading);
                    return new LoadResult(requested, false);
                }
                if (StickerAdapter.isLargeScreen()) {
                    setAnimationLoading(requested);
                } else {
                    addTouchListener();
                }
                return new LoadResult(requested, true);
            }
        }
    }

    /**
     * Stores progress by animation id and updates the bound holder only if it still shows the same
     * id, since holders are reused. At 100, the start step from resolveAnimation is reversed: the
     * item is re-enabled on large screens, or the strip block is lifted.
     */
    private void onDownloadProgress(Animation animation, Integer p) throws Exception {
        effectsAdapter.itemNumbers.put(animation.getId(), p);
        BaseViewHolder holder = effectsAdapter.holders.get(animation);
        if (holder != null && holder.getItem().getItemId() == animation.getId())
            holder.updateLinearProgress(p);
        if (p == 100) {
            new StringBuilder("StickersAdapter onVideoEffectClickFlow animation.getItemId() = ").append(animation.getItemId());
            if (StickerAdapter.isLargeScreen()) {
                effectsAdapter.setAnimationDisabled(false, animation);
            } else {
                removeTouchListener();
            }
        }
    }

    /**
     * The progress stream completes when the model is ready, which triggers selectArModel.
     */
    private Publisher<Integer> loadArModel(ARModel model) throws Exception {
        return animationController.observeDownloadProgress(model.getName());
    }

    private void showArModelProgress(ARModel model, Integer progress) throws Exception {
        effectsAdapter.setDownloadProgress(model, progress);
        new StringBuilder("selectExhibitModel doOnNext progress ").append(progress).append(" model ").append(model.getName());
    }

    /**
     * Lifts the touch block, makes the model the default, and refreshes its item.
     */
    private void selectArModel(ARModel model) throws Exception {
        removeTouchListener();
        effectsAdapter.defaultModelName = model.getName();
        effectsAdapter.notifyItemChanged(effectsAdapter.items.indexOf(model));
    }

    /**
     * When loading is true, unwrapLoad must start a performer download for the animation.
     */
    final static class LoadResult {
        Animation animation;
        boolean loading;

        LoadResult(Animation animation, boolean loading) {
            this.animation = animation;
            this.loading = loading;
        }
    }
}
