/*
 * Runs the editor panel for composing an AR message: renderer holder slots are filled with text,
 * title and media, edited through two overlay views, and packed into a ChatARObject by
 * getChatArObject. Holder clicks and selections arrive through the ArHolderCallbacks set in
 * initArSession and are posted to the main handler before they touch views. Requests made before
 * the renderer exists are kept until initArSession runs: an intent in pendingAction, a model name
 * in pendingModelName, and a load tracker in renderOptions. The isArLoaded flag makes onResume and
 * onPause alternate, so a repeated call of either does nothing; initViews sets it to true so the
 * first onResume goes through.
 */
package com.cysavik.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.injection.view.binding.ViewBinder;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.ar.game.ArGameRenderer;
import com.cysavik.ar.game.TextArHolder;
import com.cysavik.ar.game.TitleArHolder;
import com.cysavik.ar.utils.ArBitmapHolderFactory;
import com.cysavik.ar.utils.ModelLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.exception.RenderNullException;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;
import com.cysavik.gl.timing.MediaEncoder;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Acts at once as the content editor's listener, the show-AR callbacks and the panel itself, with
 * the injected presenter attached only while the view is in a window.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class CreateARViewImpl extends ARViewImpl<ArPanel.ArPanelListener> implements ContentEditView.EditListener, ShowARCallbacks, ArPanel<ArPanel.ArPanelListener> {
    /**
     * Set by ViewBinder.inject in initViews, attached in onAttachedToWindow and detached in
     * onDetachedFromWindow.
     */
    @Inject
    protected ArView presenter;

    /**
     * Text and title input overlay; its result listener writes into a renderer holder and lets
     * camera moves through again.
     */
    private AddTextView addTextView;
    /**
     * Button overlay for slots that already hold content; it counts as open only while VISIBLE,
     * see getContentEditView.
     */
    private ContentEditView contentEditView;
    // Runs once the renderer has been created.
    private Runnable pendingAction;
    /**
     * Model last asked for by observeProgress or observeDownloadProgress, returned by
     * getCurrentModelName; null before either runs.
     */
    private String currentModelName;

    /**
     * Model to show once the renderer exists; when empty or null, initArSession uses the host's
     * default name instead.
     */
    private String pendingModelName;

    public CreateARViewImpl(Context context) {
        super(context);
    }

    public CreateARViewImpl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void initViews(Context context) {
        // Injection comes first so presenter is set before later setup can reach it.
        ViewBinder.inject(this);
        super.initViews(context);

        addTextView = (AddTextView) findViewById(R.id.add_text_view);
        // The host learns the keyboard closed, the text goes into the holder, then camera moves
        // are re-enabled after showTextEditor disabled them.
        addTextView.setOnResultListener((text, position, type, style) -> {
            controlParentListener.onTextInputClosed();
            setArHolderText(text, position, type, style, null);
            setCameraMoveDetectorDisable(false);
        });

        contentEditView = (ContentEditView) findViewById(R.id.content_edit_view);
        contentEditView.setOnResultListener(this);
        // The panel starts paused (its tab not shown): the first onResume builds the scene.
        isArLoaded = true;
    }

    @Override
    public final boolean isReady() {
        // True when the base panel is ready, or when an open editor is closed here: a visible text
        // view submits its text, otherwise a visible content editor hides its buttons; false only
        // when none of these apply.
        if (super.isReady()) return true;

        if (addTextView.getVisibility() == VISIBLE) {
            addTextView.submitText();
            return true;
        } else {
            final ContentEditView cev = getContentEditView();
            if (cev != null) {
                cev.hideButtons();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onPause() {
        // A true flag means the panel is already paused, so a second call returns at once.
        if (isArLoaded) return;
        isArLoaded = true;

        super.onPause();
        // The AR session is paused only when host and renderer both exist and the state is idle;
        // refreshState resumes it under the same test.
        if (controlParentListener != null && gameController != null && isIdleState()) {
            gameController.arSession.pause();
        }
    }

    @Override
    protected final boolean initArSession() {
        // Nothing is wired unless the base class set up the session and renderer.
        if (!super.initArSession()) return false;

        // A name left empty by loadModel and the progress observers falls back to the host's
        // default.
        if (TextUtils.isEmpty(pendingModelName)) {
            if (controlParentListener != null) {
                pendingModelName = controlParentListener.getDefaultModelName();
            }
            assert(pendingModelName != null);
        }
        gameController.setModelName(pendingModelName);
        // A click on a slot opens the editor that fits it; a selection makes the open content
        // editor schedule its hide.
        gameController.listener = new ArGameRenderer.ArHolderCallbacks() {
            @Override
            public final void onHolderClick(final ArBitmapHolderFactory.TYPE type, final int position, @Nullable final ArContent content) {
                switch (type) {
                    case TITLE:
                    case TEXT:
                        addItem(position, content, type);
                        break;
                    case MEDIA:
                        // Media slots request storage read access on the main thread before the
                        // slot is edited.
                        processAction(() -> {
                            final String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE"};
                            checkStoragePermission();
                            addItem(position, content, type);
                        });
                        break;
                }
            }

            @Override
            public final void onHolderSelected(ArBitmapHolderFactory.TYPE type) {
                switch (type) {
                    case TITLE:
                    case TEXT:
                    case MEDIA:
                        final ContentEditView cev = getContentEditView();
                        if (cev != null) {
                            cev.scheduleHide();
                        }
                        break;
                }
            }
        };

        // Work queued by handleIntent before the renderer existed runs once here and is then
        // dropped.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }

        return true;
    }

    @Override
    public void startAnimations() {
        super.startAnimations();
    }

    @Override
    public final void clearActionDescription() {
        super.clearActionDescription();

        // The host is told editing was requested on every call; in the idle state it is also asked
        // to save, and the CREATING_MOISHE_MESSAGE state logs a placement event.
        if (controlParentListener != null) {
            controlParentListener.onEditRequested();
        }

        if (isIdleState()) {
            if (controlParentListener != null) {
                controlParentListener.onSaveRequested();
            }

            switch (state) {
                case CREATING_MOISHE_MESSAGE:
                    GoogleAnalyticsTracker.sendEvent("AR moishe editor", "Cysavik placed");
                    break;
            }
        }
    }

    @Override
    protected final void updateMarkerHint(boolean show) {
        super.updateMarkerHint(show);

        // Showing the marker hint (the model lost from view) also stops the model's editing
        // (onDeleteRequested) and hides the editor buttons.
        if (show) {
            // Hiding the editor buttons is posted, so it happens after this call returns.
            showArUnavailable();
            applyOrientation();
        }
    }

    @Override
    public final void onResume() {
        // Runs only after a pause; a second call without a pause in between is ignored.
        if (!isArLoaded) return;
        isArLoaded = false;

        super.onResume();
        // Resumes the idle AR session, then, with a renderer present, asks the host to stop
        // editing and hides the editor buttons.
        refreshState();
        if (gameController != null) {
            showArUnavailable();
            applyOrientation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        presenter.attachView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Queued intent work is dropped so it cannot run against a detached view.
        pendingAction = null;
        presenter.detachView();
    }

    @Override
    public final void showDefaultModel() {
        if (controlParentListener != null) {
            // A null default name leaves the current model as it is.
            String name = controlParentListener.getDefaultModelName();
            if (name != null) {
                loadModel(name);
            }
        }
    }

    @Override
    public final void loadModel(String modelName) {
        // Stored even without a renderer so initArSession can apply it; a null name is stored too,
        // which later makes initArSession use the default.
        pendingModelName = modelName;
        if (gameController != null && modelName != null) {
            gameController.setModelName(modelName);
        }
    }

    @Override
    public final void resumeAr() {
        onResume();
    }

    @Override
    public final boolean isSelected(String animation) {

        // Reads the renderer directly, so gameController must already exist.
        return gameController.hasAnimation(animation);
    }

    @Override
    public final void updateSelection(List<String> animationNames, String modelName) {
        super.updateSelection(animationNames, modelName);
        animationNames.isEmpty();
        isIdleState();
    }

    @Override
    public final ChatARObject getChatArObject() {
        // Slot indexes used below: 2 text, 0 left media, 1 right media, 4 title; with no renderer
        // or no chosen animation the result is null, the latter with a snackbar.
        if (gameController == null) return null;
        if (gameController.animationNames.isEmpty()) {
            MessageHelper.showSnackbarDefault(this, R.string.ar_choose_animation);
            return null;
        }

        final ChatARObject arObject = new ChatARObject();

        ArContent content = gameController.getContentAt(2);
        if (content != null && !content.isEmpty()) {
            arObject.setText(((TextArHolder.TextContent) content).text);
        }

        final ARMediaAttach arMediaLeft = ArContent.toMediaAttach(gameController.getContentAt(0));
        if (arMediaLeft != null) {
            arMediaLeft.setLeftPosition();
            arObject.addNonSafeArMedia(arMediaLeft);
        }

        final ARMediaAttach arMediaRight = ArContent.toMediaAttach(gameController.getContentAt(1));
        if (arMediaRight != null) {
            arMediaRight.setRightPosition();
            arObject.addNonSafeArMedia(arMediaRight);
        }

        content = gameController.getContentAt(4);
        if (content != null && !content.isEmpty()) {
            final TitleArHolder.TitleContent titleContent = ((TitleArHolder.TitleContent) content);

            arObject.setTitle_text(titleContent.text);
            // The title's style is stored as a hex color string.
            arObject.setTitle_color(AppUtils.toHexColor(titleContent.style));
        }

        final List<String> selectedAnimations = getSelectedAnimations();

        final ARModelAttach arModel = new ARModelAttach();
        if (!selectedAnimations.isEmpty()) {
            // Copied, so later changes to the renderer's list do not alter the message.
            arModel.setAnimations(new ArrayList<>(selectedAnimations));
        }

        arObject.addNonSafeArModel(arModel);

        return arObject;
    }

    public final void addItem(int position, @Nullable ArContent content, ArBitmapHolderFactory.TYPE type) {
        // An empty or missing slot opens an editor: media goes to the host's picker, text and
        // title to the text editor.
        if (content == null || content.isEmpty()) {
            switch (type) {
                case MEDIA:
                    onMediaEdit(position);
                    break;
                case TEXT:
                case TITLE:
                    onEdit(position, content, type);
                    break;
            }
        } else {
            // A filled slot goes to the content editor: open but hidden, the item is shown again
            // after one second; open while a hide animation exists, it is rebound on the next
            // main-loop pass; open with neither, nothing happens; closed, it opens now.
            final ContentEditView cev = getContentEditView();
            if (cev != null) {
                if (cev.hidden) {
                    CysavikApp.getInstance().mainHandler.postDelayed(() -> retryAddItem(position, content), 1000);
                } else if (cev.hideAnimator != null) {
                    CysavikApp.getInstance().mainHandler.post(() -> addToContentEdit(cev, position, content));
                }
            } else addContentOnUi(position, content);
        }
    }

    private void retryAddItem(int position, ArContent content) {
        addContentOnUi(position, content);
    }

    private static void addToContentEdit(ContentEditView cev, int position, ArContent content) {
        cev.bind(position, content);
        cev.showButtons();
    }

    public List<String> getSelectedAnimations() {
        // Without a renderer the error is reported, the host closed and null returned; otherwise
        // the renderer's own list is returned, not a copy.
        if (gameController == null) {
            CysavikApp.reportRuntimeError(new RenderNullException("getSelectedAnimations() mEngine == null"));
            finishHost();
            return null;
        }

        return gameController.animationNames;
    }

    @Override
    public final void onEdit(int position, ArContent content, ArBitmapHolderFactory.TYPE type) {
        // Posted, since holder clicks come from the renderer rather than the main thread.
        processAction(() -> showTextEditor(position, type, content));
    }

    private void showTextEditor(int position, ArBitmapHolderFactory.TYPE type, ArContent content) {
        addTextView.setContent(position, type, content);
        AppUtils.showKeyboard(addTextView.getContext(), addTextView.editText);
        addTextView.setVisibility(VISIBLE);
        // Camera moves stay off while the keyboard is up; the addTextView result listener turns
        // them back on.
        setCameraMoveDetectorDisable(true);
    }

    private void addContentOnUi(int position, ArContent content) {
        processAction(() -> showContentEditor(position, content));
    }

    private void showContentEditor(int position, ArContent content) {
        contentEditView.bind(position, content);
        contentEditView.setVisibility(VISIBLE);
        contentEditView.showButtons();
    }

    public ContentEditView getContentEditView() {
        // Visibility is the open test; callers read null as no editor shown.
        if (contentEditView.getVisibility() != VISIBLE) {
            return null;
        }
        return contentEditView;
    }

    @Override
    public final void onDelete(int position, ArContent content) {
        // Shows the slot's empty holder again, chosen by the removed content's type.
        gameController.showHolderAsync(position, content.getType().getArBitmapHolder());
    }

    @Override
    public final void onMediaEdit(int position) {
        if (controlParentListener != null) {
            controlParentListener.onMediaEdit(position);
        }
    }

    @Override
    public final void onEditStarted() {
        // Editing pauses the panel; onEditFinished resumes it.
        onPause();
    }

    @Override
    public final void onEditFinished() {
        // onResume already runs refreshState when it proceeds; the call after it also runs when
        // onResume returned early.
        onResume();
        refreshState();
    }

    @Override
    public void setOrientation(int requestedOrientation) {
        onOrientationChanged(requestedOrientation);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final boolean isRecording() {
        // False without a host; otherwise the presenter's plane check for the host's orientation.
        return controlParentListener != null && presenter.checkPlaneAt(false, controlParentListener.getOrientation());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void setRecording(boolean recording) {
        presenter.setTrackingFlags(recording, false);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // Without a renderer the intent waits in pendingAction for initArSession; a later intent
        // arriving before then replaces the earlier one.
        if (gameController == null) {
            pendingAction = () -> processIntent(intent);
        } else {
            addArItem(intent, gameController);
        }
    }

    private void processIntent(Intent intent) {
        addArItem(intent, gameController);
    }

    @Override
    public void setVisibility(boolean visible) {
        // When hidden, the GL container shrinks to zero size instead of being removed.
        if (libgdxContainer != null) {
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) libgdxContainer.getLayoutParams();
            if (visible) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                layoutParams.height = 0;
                layoutParams.width = 0;
            }
            libgdxContainer.setLayoutParams(layoutParams);
        }

        // INVISIBLE rather than GONE, so the panel keeps its place in the layout.
        super.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private static void addArItem(@NonNull Intent intent, @NonNull ArGameRenderer r) {
        // Reads a video flag, a slot index (-1 when absent) and a URI list; the list must hold at
        // least one URI, and only the first is used.
        final boolean isVideo = intent.getBooleanExtra("is_video", false);
        final int contentType = intent.getIntExtra("348c7n5938745m89", -1);
        final ArrayList<Uri> arMediaUris = intent.getParcelableArrayListExtra("f987a9fds7987sdf9a87df8");

        if (isVideo) {
            r.playVideo(contentType, arMediaUris.get(0).getPath(), null);
        } else {
            r.showPicture(arMediaUris.get(0), contentType);
        }

        r.refreshVideoHolder();
        // Slot 0 is logged as left and any other value as right: a photo with index 1, or with the
        // missing-index -1, logs "Right Photo".
        GoogleAnalyticsTracker.sendEvent("AR message mode", "AR item added", !isVideo ? contentType == 0 ? "Left Photo" : "Right Photo" : contentType == 0 ? "Left Video" : "Right Video");
    }

    private void showArUnavailable() {
        if (controlParentListener != null) {
            // Asks the host to stop editing the current model.
            controlParentListener.onDeleteRequested();
        }
    }

    public final void onTextChanged(String text) {
        if (controlParentListener != null) {
            controlParentListener.onTextChanged(text);
        }
    }

    public final void onCancel() {
        if (controlParentListener != null) {
            controlParentListener.onCancel();
        }
    }

    @Override
    public final void onVideoRecorded(String path) {
        if (controlParentListener != null) {
            // Hands the recorded file path to the host through onModelNameChanged.
            controlParentListener.onModelNameChanged(path);
        }
    }

    @Override
    public final void onCaptureStarted() {
        if (controlParentListener != null) {
            // A capture start asks the host for its preview.
            controlParentListener.onPreviewRequested();
        }
    }

    public final void onNameCleared(String oldModelName) {

    }

    @Override
    public final Flowable<String> loadEffect(String key) {
        // Needs an existing renderer.
        return gameController.loadAnimationSounds(key);
    }

    @Override
    public final Flowable<Integer> observeProgress() {
        // Tracks loading of the built-in base model under a fixed file name.
        currentModelName = "cysavik_base_model.g3db";

        final ModelLoader.LoadProgress loadProgress;
        // Without a renderer, the previous tracker's subject is completed and the new tracker is
        // kept in renderOptions for the renderer to load into later; with one, the default model
        // is reloaded into it now.
        if (gameController == null) {
            pendingModelName = "cysavik_base_model.g3db";

            if (renderOptions != null) {
                renderOptions.subject.onComplete();
            }

            loadProgress = createLoadProgress("cysavik_base_model.g3db");
            renderOptions = loadProgress;
        } else {
            loadProgress = createLoadProgress("cysavik_base_model.g3db");

            gameController.reloadDefaultModel(loadProgress);
        }

        // LATEST keeps only the newest progress value when the subscriber falls behind.
        return loadProgress.progressStream(BackpressureStrategy.LATEST);
    }

    @Override
    public final Flowable<Integer> observeDownloadProgress(@NonNull String modelName) {
        // Same flow as observeProgress, but a present renderer switches to the named model through
        // selectModel.
        currentModelName = modelName;

        final ModelLoader.LoadProgress loadProgress;
        if (gameController == null) {
            pendingModelName = modelName;

            if (renderOptions != null) {
                renderOptions.subject.onComplete();
            }

            loadProgress = createLoadProgress(modelName);
            renderOptions = loadProgress;
        } else {
            loadProgress = createLoadProgress(modelName);

            gameController.selectModel(modelName, loadProgress);
        }

        return loadProgress.progressStream(BackpressureStrategy.LATEST);
    }

    @NonNull
    private static ModelLoader.LoadProgress createLoadProgress(String modelName) {
        // Each request gets a fresh tracker, so a completed earlier one is never reused.
        final ModelLoader.LoadProgress loadProgress = new ModelLoader.LoadProgress();
        loadProgress.subject.subscribe(progress -> new StringBuilder("model name = ").append(modelName)
                .append(" progress = ").append(progress)
                .append(" loadProgressSubject = ").append(loadProgress));
        return loadProgress;
    }

    public final void onNullCallback(boolean callBeforeSuccessLoadRender) {

    }

    private void applyOrientation() {
        // Posted to the main thread because callers may run on the renderer's thread.
        processAction(this::clearEditor);
    }

    private void clearEditor() {
        contentEditView.hideButtons();
    }

    /** Editor changes arrive from the GL thread (holder callbacks); they run on the UI thread. */
    private void processAction(Runnable action) {
        // Posted rather than run, so the action waits for the current main-loop message even when
        // already on the main thread.
        CysavikApp.getInstance().mainHandler.post(action);
    }

    /** Asks the host for storage read access when it is not granted yet. */
    private void checkStoragePermission() {
        // Only a BaseActivity host can be asked; with any other context no request is made.
        if (getContext() instanceof com.cysavik.ui.activity.BaseActivity) {
            ((com.cysavik.ui.activity.BaseActivity) getContext()).requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
        }
    }

    /** Mirrors onPause: the AR session it paused in the idle state runs again after editing. */
    private void refreshState() {
        if (controlParentListener != null && gameController != null && isIdleState()) {
            gameController.arSession.resume();
        }
    }

    /**
     * The panel's own controls over the AR view (the reset button and the action description),
     * shown once the editor has handed the camera to the AR tab: the scene runs while they show.
     */
    @Override
    public void showControls() {
        // Controls are shown before the scene resumes; hideControls reverses the order.
        findViewById(R.id.reset_btn).setVisibility(VISIBLE);
        findViewById(R.id.action_description_container).setVisibility(VISIBLE);
        onResume();
    }

    @Override
    public void hideControls() {
        onPause();
        findViewById(R.id.reset_btn).setVisibility(GONE);
        findViewById(R.id.action_description_container).setVisibility(GONE);
    }

    @Override
    public void setCaptureEnabled(boolean enabled) {
        // The editor view shows the recording state itself.
    }

    @Override
    public void onPhotoCaptured(String path) {
    }

    @Override
    public MediaEncoder.MediaEncoderListener getMediaEncoderListener() {
        // Created once and reused: it gives a video encoder to the renderer when prepared and
        // clears it when stopped, so the renderer holds the encoder only between these two calls.
        if (mediaEncoderListener == null) {
            mediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
                @Override
                public final void onPrepared(MediaEncoder mediaTrack) {
                    new StringBuilder("onPrepared:mediaTrack=").append(mediaTrack);
                    if ((mediaTrack instanceof VideoEncoder) && gameController != null) {
                        gameController.setGlListener((VideoEncoder) mediaTrack);
                    }
                }

                @Override
                public final void onStopped(MediaEncoder mediaTrack) {
                    new StringBuilder("onStopped:mediaTrack=").append(mediaTrack);
                    if ((mediaTrack instanceof VideoEncoder) && gameController != null) {
                        gameController.setGlListener(null);
                    }
                }
            };
        }
        return mediaEncoderListener;
    }

    @Override
    public Bitmap getEmptyBitmap() {
        // A new 1x1 ARGB bitmap on every call.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap getWaterMark() {
        // Decoded again from resources on every call.
        return BitmapFactory.decodeResource(getResources(), R.drawable.cysavik_watermark);
    }

    @Override
    public void setObtainBitmapTask(ObtainBitmapTask task) {
        if (gameController != null) {
            // With no renderer the task is not kept.
            gameController.pendingBitmap = task;
        }
    }

    @Override
    public String getCurrentModelName() {
        return currentModelName;
    }

    /**
     * Filled lazily by getMediaEncoderListener.
     */
    private MediaEncoder.MediaEncoderListener mediaEncoderListener;
}
