/*
 * Hosts the camera editor screen. A four-tab BannerLayout (0 AR message, 1 AR exhibits, 2 photo, 3
 * video effects) chooses between an AR panel and a GL camera preview, and a ControlPanel routes
 * user actions back here through the EditorMvpView methods, which forward to the injected
 * EditorPresenter. Construction inflates the layout, wires the camera view to the presenter and
 * starts on tab 2. onCreateEditor then adds the AR panel, onResumeEditor shows a tutorial, a
 * permission dialog or the tab's content, and onDestroyEditor returns to tab 2. Switching between
 * AR and camera runs on cameraExecutor, which waits for isCameraAvailable before the next camera
 * starts, and photos and recordings end in openPostProcessingActivity.
 */
package com.telrorix.presentation.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telrorix.effects.model.EffectItem;
import com.telrorix.presentation.main.control.ControlPanel;
import com.telrorix.presentation.main.control.StickerAdapter;
import com.telrorix.presentation.main.tabs.BannerAdapter;
import com.telrorix.presentation.main.tabs.BannerLayout;
import com.telrorix.presentation.main.tabs.BannerResumeTask;
import com.telrorix.presentation.post_proc.EditorPostProcessingActivity;
import com.cysavik.app.CysavikApp;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.ar.ArPanel;
import com.cysavik.ar.CreateARViewImpl;
import com.cysavik.camera.CameraPreview;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;
import com.cysavik.database2.ChatARObject;
import com.cysavik.exception.FatalException;
import com.cysavik.exception.NonFatalException;
import com.cysavik.gl.audiovideosample.CameraGLView;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;
import com.cysavik.gl.overlay.OverlayDrawer;
import com.cysavik.gl.drawer.TouchDrawer;
import com.cysavik.gl.timing.MediaEncoder;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.FileUtils;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;
import com.cysavik.ui.helper.OrientationTracker;
import com.cysavik.ui.view.FlashBtn;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.PermissionUtils;
import com.cysavik.util.RunnableProvider;

import com.pribelio.data.EffectEngine;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class EditorView extends FrameLayout implements
        com.injection.view.support.SupportInjectorHolder, EditorMvpView {
    public static final String TAG = EditorView.class.getSimpleName();

    /**
     * Checked together by canStartRecording and onResumeEditor. Missing any one of them leads to
     * the rationale dialog and a request with code 107.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    protected View progressView;
    public OrientationTracker orientationListener;
    public ControlPanel controlPanel;
    /**
     * Set by ArListener on edit and delete requests. isSnapEnabled returns it, and showEffects
     * clears the AR tabs' effect list while it is false.
     */
    boolean isArSnapEnabled;
    /**
     * Set by ArListener.finishHost while paused. onResumeEditor clears it and exits instead of
     * resuming.
     */
    boolean pendingResume;
    /**
     * Latest surface size and ratios from CameraGLListener. It is null until the first size
     * change.
     */
    CameraGLView.FrameParams surfaceMetrics;
    private boolean showArTutor;
    private boolean isRecording;
    /**
     * Returned by isLocked and checked by finishHost and onImageTutorDismissed. onResumeEditor
     * clears it and keeps the old value to decide whether to restart the frame stream.
     */
    public boolean paused;
    private AlertDialog exitDialog;
    private EditorV2Fragment.OpenFrom openFrom;
    private ViewGroup arViewContainer;
    private boolean isPreviewing;
    /**
     * Pairs onCreateEditor with onDestroyEditor, so each does its work once per cycle.
     */
    private boolean mOnCreate;
    public ArPanel<ArPanel.ArPanelListener> arAnimationController;
    private boolean showImageTutor;
    private CameraGLView cameraView;
    /**
     * True while the GL camera, not the AR panel, owns the screen. setControlsEnabled(false)
     * switches back only while it is false.
     */
    private boolean isCameraPreviewOn;
    private long cameraWaitMillis;
    public BannerLayout bannerLayout;
    private View closeButton;
    private PopupWindow arMessagePopup;
    @Inject
    @Named("CameraExecutor")
    NamedThreadPoolExecutor cameraExecutor;
    /**
     * Written by CameraAvailabilityCallback, which init registers only on Lollipop and up. The
     * camera-switch tasks poll it from cameraExecutor.
     */
    boolean isCameraAvailable;
    /**
     * Separates the first setControlsEnabled(true) call, which starts the switch to AR, from later
     * ones, which only reload the model. replaceToDefaultCamera clears it.
     */
    private boolean isReplacingCamera;
    @Inject
    DispatchingAndroidInjector<View> androidInjector;
    private PopupWindow invitePopup;
    /**
     * Kept as one instance so onDetachedFromWindow can remove exactly the callback that
     * showInvitePopup posted.
     */
    private final Runnable showInvitePopupTask = this::showInvitePopupNow;
    private PopupShower imageEditorTutorPopup;
    @Inject
    public EditorPresenter presenter;
    /**
     * Set when recording starts. setPreviewActive reports the elapsed time in whole seconds.
     */
    private long recordStartTime;
    /**
     * Limits the rationale dialog to one showing, until onDialogDismissed or setNeedShowDialog
     * turns it back on.
     */
    private boolean needShowDialog;
    private PopupShower arTutorPopup;
    ActionProvider actionProvider;
    /**
     * Ensures the exhibit "Cysavik placed" event is sent once per editor session. onDestroyEditor
     * clears it.
     */
    boolean arExhibitPlaced;

    /**
     * Gives the camera view the video encoder once it is prepared and removes it when it stops.
     * Other encoder types are ignored.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private final MediaEncoder.MediaEncoderListener mediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder mediaTrack) {
            if (mediaTrack instanceof VideoEncoder) {
                cameraView.setVideoEncoder((VideoEncoder) mediaTrack);
            }
        }

        @Override
        public void onStopped(final MediaEncoder mediaTrack) {
            if (mediaTrack instanceof VideoEncoder) cameraView.setVideoEncoder(null);
        }
    };

    public void setOpenFrom(EditorV2Fragment.OpenFrom openFrom) {
        this.openFrom = openFrom;
    }

    public EditorView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public EditorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public EditorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Injection has to come first, because presenter and cameraExecutor are used further down.
        com.injection.view.binding.ViewBinder.inject(this);
        // Below JELLY_BEAN_MR2 nothing is inflated, so controlPanel, bannerLayout and cameraView
        // stay null. The lifecycle methods check the SDK level before touching them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stored on the app instance. The camera-switch tasks poll the flag this callback
                // sets.
                CysavikApp.getInstance().cameraCallback =
                        new CameraAvailabilityCallback(this);
            }

            View view = inflate(getContext(), R.layout.fragment_editor, this);
            progressView = view.findViewById(R.id.progress);
            closeButton = view.findViewById(R.id.close);
            // Removes the control panel's touch listener before going back, as exitEditor also
            // does.
            closeButton.setOnClickListener(v -> {
                controlPanel.removeTouchListener();
                ((AppCompatActivity) getContext()).onBackPressed();
            });

            controlPanel = view.findViewById(R.id.controlPanel);
            controlPanel.setSnapBtnEnabled(true);
            bannerLayout = view.findViewById(R.id.tabs);
            // The order of these labels fixes the tab positions that the rest of the class
            // switches on.
            List<String> list = new ArrayList<>();
            list.add(getContext().getString(R.string.new_editors_armessage));
            list.add(getContext().getString(R.string.new_editors_arexhibits));
            list.add(getContext().getString(R.string.new_editors_takea_shot));
            list.add(getContext().getString(R.string.new_editors_video_effects));
            BannerAdapter adapter = new BannerAdapter(list);
            adapter.listener = EditorView::logEvent;
            bannerLayout.setAdapter(adapter);
            bannerLayout.setOnItemStateChanged(this::showArTutorPopup);
            // Starts on the photo tab, which onCreateEditor and onDestroyEditor also force.
            bannerLayout.selectTab(2);
            // Runs before arAnimationController exists, so the touch handler set here is null
            // until the AR panel has been created and this is called again.
            showCameraPreview();
            {
                cameraView = (CameraGLView) findViewById(R.id.cameraView);
                if (context == null) throw new NullPointerException("activity is null");
                cameraView.setupContentGLProvider(new CameraPreview(context));
                cameraView.setExecutorService(cameraExecutor);
                // The presenter shares the camera view's renderer. onTouchPreview reaches the
                // overlay through it.
                presenter.renderer = cameraView.renderer;

                cameraView.setVideoSize(1080f, 1920f);
                cameraView.setVideoCaptureHeight(1920f);
                cameraView.setListener(new CameraGLListener(this));
                // Camera errors from the GL view are posted to the UI thread and shown as the
                // activity's camera-not-available alert.
                cameraView.setCameraGlListener(EditorView.this::postOnViewThread);
                presenter.startFrameStream(cameraView.getFramesObserver());
                cameraView.setOnTouchListener(EditorView.this::onTouchPreview);
                cameraView.setScaleMode(3);
                // The camera view starts paused, and startPreview resumes it later.
                cameraView.onPause();
                isCameraPreviewOn = true;
            }
            arViewContainer = view.findViewById(R.id.ar_view_container);
            controlPanel.setEditorControlPerformer(this);
        }
        // Both tutorial flags default to true and are stored as false once their popup is
        // scheduled. Each tutorial therefore appears once while the stored value lasts.
        showImageTutor = TinyDbWrap.TinyDbHolder.getInstance()
                .getBoolean("sd;njobihunxmsqo48", true);
        showArTutor = TinyDbWrap.TinyDbHolder.getInstance()
                .getBoolean("pmdks;jvbwuisncgdfaq49", true);
        orientationListener = new OrientationTracker(context);
        needShowDialog = true;
    }

    /**
     * Receives tab actions from the adapter and discards them.
     */
    private static void logEvent(final String action) {
    }

    /**
     * Runs on every tab state change. It passes the new mode to the presenter and control panel,
     * and on the first visit to tab 0 it schedules a one-time tutorial.
     */
    private void showArTutorPopup(int position) {
        presenter.onModeChanged(position, true);
        controlPanel.setMode(position);
        // tab 0 is the AR message editor
        if (position == 0 && showArTutor && arTutorPopup == null) {
            // The flag is cleared in memory here and in storage below, before the popup is shown.
            // If the view detaches within the 200 ms delay, the tutorial is not offered again.
            showArTutor = false;
            LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.popup_image_editor2, null);
            TextView title = layout.findViewById(R.id.deprecated_text);
            title.setText(R.string.new_editors_ar_message_editor_popup_title);
            layout.findViewById(R.id.second_title).setVisibility(GONE);
            TextView text = layout.findViewById(R.id.hint);
            text.setText(R.string.new_editors_ar_message_editor_popup_text);
            TextView dismiss = layout.findViewById(R.id.close);
            dismiss.setText(R.string.img_editor_start);
            ImageView image = layout.findViewById(R.id.cysavik);
            image.setImageResource(R.drawable.ar_editor_popup);
            PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setOutsideTouchable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popup.setElevation(5.0f);
            }
            // Dismissal calls actionProvider without a null check, so it must be set by then.
            popup.setOnDismissListener(this::onArTutorDismissed);
            popup.setAnimationStyle(R.style.popup_slide_animation);
            dismiss.setOnClickListener(v -> dismissPopup(popup, v));
            arTutorPopup = new PopupShower(popup);
            postDelayed(arTutorPopup, 200);
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("pmdks;jvbwuisncgdfaq49", false);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaches the presenter each time the view enters a window. onDetachedFromWindow calls
        // presenter.onDestroy in turn.
        presenter.attachView(this);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.onDestroy();
        if (imageEditorTutorPopup != null) {
            // Removing the posted PopupShower first stops a delayed show from opening a window
            // after detach.
            removeCallbacks(imageEditorTutorPopup);
            imageEditorTutorPopup.hide();
        }
        if (arTutorPopup != null) {
            removeCallbacks(arTutorPopup);
            arTutorPopup.hide();
        }
        if (arMessagePopup != null && arMessagePopup.isShowing()) {
            // The listener is cleared first, so this dismissal neither calls actionProvider nor
            // unlocks orientation during teardown.
            arMessagePopup.setOnDismissListener(null);
            arMessagePopup.dismiss();
        }
        if (invitePopup != null) {
            removeCallbacks(showInvitePopupTask);
            // Clearing the listener also keeps dismissInvitePopup from calling exitEditor while
            // detaching.
            invitePopup.setOnDismissListener(null);
            invitePopup.dismiss();
            invitePopup = null;
        }
    }

    /**
     * Does nothing if already created. Otherwise it builds the AR panel, gives it an ArListener,
     * hands it to the control panel and adds its view to the container.
     */
    @SuppressLint("NewApi")
    public final void onCreateEditor() {
        if (mOnCreate) return;
        mOnCreate = true;
        // The flag is set before the SDK check, so on older devices later calls also return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        // Forces the photo tab, so the editor always opens on the camera preview.
        if (bannerLayout.getCurrentPosition() != 2) {
            bannerLayout.selectTab(2);
        }

        arAnimationController = new CreateARViewImpl(getContext());
        arAnimationController.setControlParentListener(new ArListener(this));
        controlPanel.setAnimationController(arAnimationController);
        arViewContainer.addView(arAnimationController.getView());
    }

    /**
     * Takes one path per resume: a deferred exit, the invite popup on old SDKs, the first-run
     * image tutorial, the tab's AR or camera start when permissions are granted, or a one-time
     * rationale dialog.
     */
    @SuppressLint("NewApi")
    public final void onResumeEditor() {
        // Records whether this resume follows a pause. Only then is the frame stream restarted at
        // the end.
        boolean resumed = paused;
        paused = false;
        // An exit requested while paused is carried out now. It is posted, so it runs after this
        // call returns.
        if (pendingResume) {
            post(this::exitEditor);
            pendingResume = false;
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Old devices get the invite popup, and closing it ends in exitEditor. A non-fatal is
            // also reported.
            showInvitePopup();
            CysavikApp.reportNonFatal(new NonFatalException("Build.VERSION.SDK_INT < EDITOR_AVAILABLE_SDK"));
            return;
        }
        BannerLayout banner = bannerLayout;
        // Posts a BannerResumeTask only when none is recorded on the banner.
        if (banner.resumeTask == null) {
            banner.resumeTask = new BannerResumeTask(banner);
            banner.post(banner.resumeTask);
        }
        controlPanel.setEditorControlPerformer(this);
        orientationListener.setListener(EditorView.this::onOrientationChanged);
        // The first-run tutorial takes the place of starting the preview. Its dismissal calls
        // onResumeEditor again, which then takes the permission branch because showImageTutor is
        // now false.
        if (showImageTutor) {
            if (imageEditorTutorPopup == null) {
                showImageTutor = false;
                LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.popup_image_editor2, null);
                PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup.setOutsideTouchable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popup.setElevation(5.0f);
                }
                popup.setAnimationStyle(R.style.popup_slide_animation);
                TextView dismiss = layout.findViewById(R.id.close);
                dismiss.setOnClickListener(v -> dismissPopupOnClick(popup, v));
                popup.setOnDismissListener(EditorView.this::onImageTutorDismissed);
                imageEditorTutorPopup = new PopupShower(popup);
                postDelayed(imageEditorTutorPopup, 200);
                TinyDbWrap.TinyDbHolder.getInstance().putBoolean("sd;njobihunxmsqo48", false);
            }
        } else if (PermissionUtils.hasPermissions(PERMISSIONS)) {
            controlPanel.setMode(bannerLayout.getCurrentPosition());
            switch (bannerLayout.getCurrentPosition()) {
                case 0: // AR message
                    // Tabs 0 and 1 use arAnimationController, so onCreateEditor must have run
                    // before this resume.
                    arAnimationController.showDefaultModel();
                    arAnimationController.resumeAr();
                    break;
                case 1: // AR exhibits
                    String modelName = controlPanel.getSelectedModelName();
                    // Tab 1 falls back to the control panel's default model when nothing is
                    // selected yet.
                    if (modelName == null) {
                        controlPanel.selectDefaultModel();
                        modelName = controlPanel.getSelectedModelName();
                    }
                    arAnimationController.loadModel(modelName);
                    arAnimationController.resumeAr();
                    break;
                case 2: // photo
                case 3: // video effects
                    startPreview();
                    break;
            }
        } else if (needShowDialog) {
            // Cancelling leaves the editor through onBackPressed, and OK starts the permission
            // request. needShowDialog stops the dialog from coming back on every resume.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this::onDialogCancelled);
            dialog.setMessage(PermissionUtils.getRationale());
            dialog.setPositiveButton(R.string.sharevk_ok, this::onPermissionDialogOk);
            exitDialog = dialog.create();
            // The show is posted, so it happens after this resume completes.
            post(this::showExitDialog);
            needShowDialog = false;
        }
        if (cameraView != null && resumed) {
            presenter.startFrameStream(cameraView.getFramesObserver());
        }
    }

    /**
     * Never returns normally. It always throws a new NullPointerException whose message adds the
     * pause, create and host-callback state to the original message, and the original exception is
     * not chained as its cause.
     */
    public final void rethrowWithState(boolean paused, NullPointerException e) {
        boolean isContextRight;
        Runnable pendingTaskForEditor = null;
        Runnable pendingSelectedTaskForEditor = null;
        Context context = getContext();
        // The callbacks are read only when the context implements RunnableProvider. Otherwise they
        // print as null and isContextRight is false.
        if (context != null && context instanceof RunnableProvider) {
            isContextRight = true;
            RunnableProvider provider = (RunnableProvider) context;
            pendingTaskForEditor = provider.getSuccessCallback();
            pendingSelectedTaskForEditor = provider.getFailureCallback();
        } else {
            isContextRight = false;
        }
        final String msg = e.getMessage()
                + ", isPaused = " + paused
                + ", mOnCreate = " + mOnCreate
                + ", pendingTaskForEditor = " + pendingTaskForEditor
                + ", pendingSelectedTaskForEditor = " + pendingSelectedTaskForEditor
                + ", isContextRight = " + isContextRight;
        throw new NullPointerException(msg);
    }

    /**
     * Undoes onCreateEditor. It clears the exhibit flag and the effect selections, returns to the
     * photo tab, sets mode 2 on the presenter and panel, and removes the AR view. The controller
     * field itself is left set.
     */
    @SuppressLint("NewApi")
    public final void onDestroyEditor() {
        if (!mOnCreate) return;
        mOnCreate = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        arExhibitPlaced = false;
        StickerAdapter adapter = controlPanel.effectsAdapter;
        adapter.selectedAnimations.clear();
        adapter.clearHighlights();
        // The camera is switched back only when leaving a tab other than photo.
        // replaceToDefaultCamera(false) does not restart the preview itself.
        if (bannerLayout.getCurrentPosition() != 2) {
            bannerLayout.selectTab(2);
            replaceToDefaultCamera(false);
            showCameraPreview();
        }
        presenter.onModeChanged(2, false);
        controlPanel.setMode(2);
        arViewContainer.removeView(arAnimationController.getView());
    }

    /**
     * Switches between the GL camera and the AR panel. The first true call stops the preview and,
     * after the camera pauses, runs replaceToArCamera. Any further true call before switching back
     * just reloads the tab's model, and a false call swaps back only if the AR panel owns the
     * camera.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void setControlsEnabled(boolean enabled) {
        if (enabled) {
            if (!isReplacingCamera) {
                // The flags are set before stopping, so a repeated call takes the reload branch.
                isReplacingCamera = true;
                isCameraPreviewOn = false;
                cameraView.setVisibility(false);
                // If no preview is running, stopPreview returns at once and replaceToArCamera is
                // not called.
                stopPreview(true, EditorView.this::replaceToArCamera);
            } else {
                try {
                    if (bannerLayout.getCurrentPosition() == 0) {
                        arAnimationController.showDefaultModel();
                    } else {
                        // Every tab except 0 selects the default model and loads the fixed model
                        // named here.
                        controlPanel.selectDefaultModel();
                        arAnimationController.loadModel("ar_museum_skater");
                    }
                } catch (NullPointerException npe) {
                    rethrowWithState(paused, npe);
                }
            }
        } else if (!isCameraPreviewOn) {
            replaceToDefaultCamera(true);
        }
    }

    /**
     * Hides the AR panel, shows the camera view and disables tab switching. A cameraExecutor task
     * then waits for the AR camera to be released and, if initNextCamera is set, starts the
     * preview on the UI thread. Without that flag the tabs stay disabled until a later
     * startPreview.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void replaceToDefaultCamera(final boolean initNextCamera) {
        isCameraPreviewOn = true;
        isReplacingCamera = false;
        try {
            arAnimationController.hideControls();
        } catch (NullPointerException npe) {
            rethrowWithState(paused, npe);
        }
        controlPanel.selectDefaultModel();
        arAnimationController.setVisibility(false);
        cameraView.setVisibility(true);
        bannerLayout.setEnabled(false);
        cameraExecutor.execute(new CameraGLView.NamedTask("replaceToDefaultCamera initNextCamera =" + initNextCamera) {
            @Override
            public final void run() {
                cameraWaitMillis = 0;
                // wait until the camera is released, at most 3 s
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Polls every 30 ms and gives up at 3000 ms, so it sleeps at most 100 times
                    // (100 × 30 = 3000). After that it continues whether or not the camera came
                    // back.
                    while (!isCameraAvailable && cameraWaitMillis < 3000) {
                        cameraWaitMillis += 30;
                        SystemClock.sleep(30);
                    }
                } else {
                    // Before Lollipop there is no availability flag, so it waits a fixed second.
                    SystemClock.sleep(1000);
                }
                if (initNextCamera) {
                    // startPreview changes view visibility, so it is posted back to the UI thread.
                    post(this::startPreviewTimeout);
                }
            }

            private void startPreviewTimeout() {
                startPreview();
            }
        });
    }

    /**
     * Runs after the GL camera has paused. It shows the AR panel, waits on cameraExecutor for the
     * camera with the same 30 ms and 3 s polling, then loads the tab's model and shows the AR
     * controls on the UI thread.
     */
    private void replaceToArCamera() {
        arAnimationController.setVisibility(true);
        cameraExecutor.execute(new CameraGLView.NamedTask("replaceToArCamera stopPreview") {
            @Override
            public final void run() {
                cameraWaitMillis = 0;
                // wait until the camera is released, at most 3 s
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    while (!isCameraAvailable && cameraWaitMillis < 3000) {
                        cameraWaitMillis += 30;
                        SystemClock.sleep(30);
                    }
                } else {
                    SystemClock.sleep(1000);
                }
                post(this::startArCameraTimeout);
            }

            private void startArCameraTimeout() {
                if (bannerLayout.getCurrentPosition() == 0) {
                    arAnimationController.showDefaultModel();
                } else {
                    arAnimationController.loadModel("ar_museum_skater");
                }
                arAnimationController.showControls();
            }
        });
    }


    /**
     * Leaves through the activity's back handling, so the context must be an Activity. It is
     * reached directly, through a posted deferred exit from onResumeEditor, and after the invite
     * popup closes.
     */
    public void exitEditor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            controlPanel.removeTouchListener();
        }
        Context context = getContext();
        if (context != null) {
            ((Activity) context).onBackPressed();
        }
    }

    /**
     * Ignores results for a tab the user has already left. On the AR tabs the list is shown only
     * while snapping is enabled, and the other tabs always show it.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void showEffects(final List<? extends EffectItem> effects, final int position) {
        if (position != bannerLayout.getCurrentPosition()) return;
        if (bannerLayout.getCurrentPosition() == 0 || bannerLayout.getCurrentPosition() == 1) {
            if (isArSnapEnabled) {
                controlPanel.setEffects(effects, false);
            } else {
                controlPanel.setEffects(Collections.emptyList(), false);
            }
        } else {
            controlPanel.setEffects(effects, false);
        }
    }

    /**
     * Only routes the control panel's touch handling to the AR controller, which is null before
     * onCreateEditor.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void showCameraPreview() {
        controlPanel.setTouchHandler(arAnimationController);
    }

    @Override
    public final void showLoadError() {
        MessageHelper.showSnackbarDefault(this, R.string.error_download);
    }

    @Override
    public CameraGLView.FrameParams getSurfaceMetrics() {
        return surfaceMetrics;
    }

    /**
     * Set by the host through setActionProvider. Every caller except showGallery uses it without a
     * null check, ArListener.onPositionChanged included.
     */
    public interface ActionProvider {
        void onPopupDismissed();

        void onActionIndex(int i);

        void onActionArObject(ChatARObject arObject);

        void onActionMoisheObject(ChatARObject arObject);

        void onActionPostObject(ChatARObject arObject);

        void onActionSelectIndex(int i);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setObtainBitmapTask(ObtainBitmapTask task) {
        cameraView.setObtainBitmapTask(task);
    }

    /**
     * Carries camera-thread errors from the GL view to the UI thread before the context is cast to
     * show the alert.
     */
    private void postOnViewThread(final Runnable runnable) {
        post(() -> showCameraNotAvailableNow(runnable));
    }

    private void showCameraNotAvailableNow(Runnable runnable) {
        ((BaseAppCompatActivity) getContext()).showCameraNotAvailableAlert(runnable);
    }

    private boolean onTouchPreview(View v, MotionEvent event) {
        // pass the touch point to the camera renderer and to the effect overlay
        if (cameraView.renderer.activeEffect != null) {
            TouchDrawer.onTouch();
        }
        // Both the camera renderer and the presenter's renderer are checked, and either can send
        // the touch to TouchDrawer.
        EditorPresenter presenter = this.presenter;
        float x = event.getX();
        float y = event.getY();
        // With no active overlay effect, it stores the touch point with radius 300 and clears
        // touchHandled.
        if (presenter.renderer != null) {
            OverlayDrawer overlay = presenter.renderer.overlayDrawer;
            if (overlay.activeEffect != null) {
                TouchDrawer.onTouch();
            } else {
                overlay.touchX = x;
                overlay.touchY = y;
                overlay.touchRadius = 300.0f;
                overlay.touchHandled = false;
            }
        }
        // Always consumes the event, so the camera view's own touch handling never sees it.
        return true;
    }

    /**
     * Guarded by isPreviewing, so repeated calls do not resume the camera twice. It also
     * re-enables the tabs that replaceToDefaultCamera and startRecording disabled.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void startPreview() {
        if (isPreviewing || cameraView == null) return;
        isPreviewing = true;
        cameraView.setVisibility(VISIBLE);
        cameraView.resumeCamera();
        bannerLayout.setEnabled(true);
    }

    /**
     * The runnable is handed to pauseCamera. It is dropped entirely when no preview is running.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void stopPreview(boolean switchCamera, final Runnable runnable) {
        if (!isPreviewing) return;
        isPreviewing = false;
        cameraView.pauseCamera(switchCamera, runnable);
        cameraView.setVisibility(INVISIBLE);
    }


    /**
     * On tab 1 the AR panel owns recording, so this only reads its state. Other tabs ask the
     * presenter to start with the current orientation and view size. On success, orientation is
     * locked, tabs are disabled and the start time is recorded.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final boolean startRecording() {
        if (bannerLayout.getCurrentPosition() == 1) {
            isRecording = arAnimationController.isRecording();
        } else {
            isRecording = presenter.startRecording(orientationListener.reportedOrientation, getWidth(), getHeight());
        }
        if (isRecording) {
            orientationListener.locked = true;
            bannerLayout.setEnabled(false);
            recordStartTime = System.currentTimeMillis();
        }
        return isRecording;
    }

    /**
     * Ends a recording. It unlocks orientation and tabs, shows the spinner when active is false,
     * and stops the AR or presenter recording. The duration is logged in whole seconds, so a start
     * 12,500 ms ago logs 12. isRecording is reset on every call.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void setPreviewActive(boolean active) {
        orientationListener.locked = false;
        bannerLayout.setEnabled(true);
        if (!active) {
            progressView.setVisibility(VISIBLE);
        }
        if (bannerLayout.getCurrentPosition() == 1) {
            if (arAnimationController != null) {
                arAnimationController.setRecording(active);
                if (isRecording) {
                    GoogleAnalyticsTracker.sendEvent("AR exhibits mode", "Video recorded",
                            arAnimationController.getCurrentModelName(), (System.currentTimeMillis() - recordStartTime) / 1000);
                    // Publishes the model name through a static field of ControlPanel.
                    ControlPanel.sharedModelName = arAnimationController.getCurrentModelName();
                }
            }
        } else {
            presenter.stopRecording(active);
            if (isRecording) {
                GoogleAnalyticsTracker.sendEvent("Video mode", "Video recorded",
                        cameraView.getCameraName(),
                        (System.currentTimeMillis() - recordStartTime) / 1000);
            }
        }
        isRecording = false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final Disposable downloadAnimation(Animation item, Consumer<Integer> progressListener) {
        // Returns the presenter's disposable so the caller can cancel the download. Progress goes
        // to progressListener.
        Disposable disposable = presenter.playEffect(item, progressListener);
        GoogleAnalyticsTracker.sendEvent("Video mode", "Video animation clicked", item.getName());
        return disposable;
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void toggleCamera() {
        cameraView.sendCameraMessage();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getCameraLabel() {
        return cameraView.getCameraName();
    }

    /**
     * Acts as the capture button. On tab 0 it opens a share sheet for the AR message, and on every
     * other tab it asks the camera thread for a photo.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void stopRecording() {
        if (bannerLayout.getCurrentPosition() == 0) {
            ChatARObject arObject = arAnimationController.getChatArObject();
            // Nothing happens, not even the analytics event, until the AR panel has a message
            // object.
            if (arObject == null) return;
            // A sheet that is already showing is not rebuilt, but the event is still sent.
            if (arMessagePopup == null || !arMessagePopup.isShowing()) {
                // Orientation stays locked until onArMessageDismissed runs.
                orientationListener.locked = true;
                View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_send_ar, null);
                view.setOnClickListener(this::onArMessageCancel);
                arMessagePopup = new PopupWindow(view,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        true);
                arMessagePopup.setOutsideTouchable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    arMessagePopup.setElevation(5.0f);
                }
                View rateLayout = view.findViewById(R.id.rateLayout);
                int gravity;
                // The sheet follows how the phone is held. At 0 and 180 it slides from the bottom.
                // At 90 and 270 it is centered and its content is rotated by -90 and 90. Any other
                // value falls back to the bottom with no rotation.
                switch (orientationListener.reportedOrientation) {
                    case 0:
                    case 180:
                        arMessagePopup.setAnimationStyle(R.style.popup_slide_animation);
                        gravity = Gravity.BOTTOM;
                        break;
                    case 90:
                        arMessagePopup.setAnimationStyle(R.style.popup_slide_animation_left);
                        gravity = Gravity.CENTER;
                        rateLayout.setRotation(-90);
                        break;
                    case 270:
                        arMessagePopup.setAnimationStyle(R.style.popup_slide_animation_right);
                        gravity = Gravity.CENTER;
                        rateLayout.setRotation(90);
                        break;
                    default:
                        gravity = Gravity.BOTTOM;
                        break;
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rateLayout.getLayoutParams();
                params.gravity = gravity;
                rateLayout.setLayoutParams(params);
                view.findViewById(R.id.ar_message)
                        .setOnClickListener(v -> onShareArMessage(arObject, v));
                view.findViewById(R.id.ar_moishe_message)
                        .setOnClickListener(v -> onShareMoisheMessage(arObject, v));
                view.findViewById(R.id.post_to_profile)
                        .setOnClickListener(v -> onPostArToProfile(arObject, v));
                view.findViewById(R.id.cancel)
                        .setOnClickListener(this::onArMessageClosed);
                arMessagePopup.showAtLocation(getRootView(), gravity, 0, 0);
                arMessagePopup.setOnDismissListener(this::onArMessageDismissed);
            }
            GoogleAnalyticsTracker.sendEvent("AR message mode", "AR message send button clicked");
        } else {
            // The callback travels as the message object to the camera handler.
            BiConsumer<File, Throwable> callback = this::onPhotoTaken;
            if (cameraView.contentProvider instanceof CameraPreview) {
                CameraPreview preview = (CameraPreview) cameraView.contentProvider;
                // If the camera handler is not running, no photo is taken, but the analytics event
                // below is still sent.
                if (preview.handler != null) {
                    CameraPreview.CameraHandler handler = preview.handler;
                    // message 4 asks the camera thread to take a photo
                    Message message = handler.obtainMessage(4);
                    message.obj = callback;
                    handler.sendMessage(message);
                }
            }
            // Sessions opened from the profile do not log photo events.
            if (openFrom != EditorV2Fragment.OpenFrom.PROFILE) {
                GoogleAnalyticsTracker.sendEvent("Image mode", "Photo taken",
                        cameraView.getCameraName());
            }
        }
    }

    /**
     * Only an existing, non-empty file opens post-processing as a photo. A missing or empty file
     * shows an error snackbar, and the Throwable is not read.
     */
    private void onPhotoTaken(File file, Throwable e) throws Exception {
        if (file.exists() && file.length() > 0) {
            // type 1 is a photo
            openPostProcessing(1, file.getPath(), false, false);
        } else {
            MessageHelper.showSnackbarDefault(this, R.string.something_wrong_wrong_data);
        }
    }

    @Override
    public final boolean isInteractive() {
        // Only the video-effects tab counts as interactive. onOrientationChanged uses this to hide
        // effects when the phone is held sideways.
        return bannerLayout.getCurrentPosition() == 3;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public final boolean canStartRecording() {
        return PermissionUtils.hasPermissions(PERMISSIONS);
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public FlashBtn.FlashController getFlashController() {
        return cameraView.getFlashController();
    }

    @Override
    public final boolean isSnapEnabled() {
        return isArSnapEnabled;
    }

    @Override
    public final void showGallery() {
        if (actionProvider != null) {
            // Index 1 is sent from the photo tab and 2 from any other tab, matching the image or
            // video analytics label.
            actionProvider.onActionIndex(bannerLayout.getCurrentPosition() == 2 ? 1 : 2);
            GoogleAnalyticsTracker.sendEvent(
                    (bannerLayout.getCurrentPosition() == 2)
                            ? "Image mode"
                            : "Video mode",
                    "Gallery opened");
        }
    }

    @Override
    public final boolean isEffectsPanelVisible() {
        return bannerLayout.getCurrentPosition() == 1;
    }


    @Override
    public final boolean isLocked() {
        return paused;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final int getActiveDownloads() {
        // Counts the effect engine tasks that have not stopped yet.
        int count = 0;
        for (EffectEngine.EngineDisposable engineDisposable : presenter.effectFrames) {
            if (!engineDisposable.isStopped()) count++;
        }
        return count;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public MediaEncoder.MediaEncoderListener getMediaEncoderListener() {
        return mediaEncoderListener;
    }

    /**
     * Builds the popup only once, and a second call is ignored while it exists. It is shown 200 ms
     * later, and any way of closing it ends in exitEditor.
     */
    public final void showInvitePopup() {
        if (invitePopup != null) return;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.view_invite_popup, null);
        ImageView image = layout.findViewById(R.id.cysavik);
        image.setImageResource(R.drawable.update_popup_sad);
        TextView title = layout.findViewById(R.id.invite_text_1);
        title.setText(R.string.version_old);
        TextView close = layout.findViewById(R.id.invite);
        close.setText(R.string.suggestion_close);
        close.setOnClickListener(this::onInviteClosed);
        invitePopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        invitePopup.setOutsideTouchable(true);
        invitePopup.setOnDismissListener(this::dismissInvitePopup);
        postDelayed(showInvitePopupTask, 200);
    }

    private void onInviteClosed(View view) {
        invitePopup.dismiss();
    }

    private void showInvitePopupNow() {
        invitePopup.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
    }

    private void dismissInvitePopup() {
        // Clears the field before leaving, so a later showInvitePopup can build a new popup.
        if (invitePopup != null) {
            invitePopup.dismiss();
            invitePopup = null;
        }
        exitEditor();
    }

    public void setActionProvider(ActionProvider actionProvider) {
        this.actionProvider = actionProvider;
    }

    @Override
    public final AndroidInjector<View> getAndroidInjector() {
        return androidInjector;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final boolean openPostProcessing(int type, String path, boolean openFromSnapAnimation, boolean fromGallery) {
        // Uses request code 300 and the current openFrom. The context must be an Activity.
        return openPostProcessingActivity(type, path, openFromSnapAnimation, (Activity) getContext(),
                openFrom, 300, fromGallery);
    }

    /**
     * Writes a blurred thumbnail to a temp file and passes its path as the background. Returns
     * false only when a photo or video cannot be thumbnailed. openFrom must not be null.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean openPostProcessingActivity(int type, String path, boolean openFromSnapAnimation, Activity activity, EditorV2Fragment.OpenFrom openFrom, int requestCode, boolean fromGallery) {
        Intent intent = new Intent(activity, EditorPostProcessingActivity.class);
        // type 2 is a video, anything else a photo
        if (type == 2) {
            // Video thumbnails use the platform's MINI_KIND size. Photos are decoded in full and
            // cropped to 96×96, and both then go through the same blurBitmap call.
            Bitmap sentBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            if (sentBitmap == null) {
                CysavikApp.reportNonFatal(new FatalException("sentBitmap == null"));
                return false;
            }
            sentBitmap = AppUtils.blurBitmap(sentBitmap, 12);
            File localFile = FileUtils.getTmpFile("blur_bg");
            AppUtils.saveBitmapAsPng(localFile.getPath(), sentBitmap);
            intent.putExtra("bg", localFile.getPath());
        } else {
            Bitmap sentBitmap = BitmapFactory.decodeFile(path);
            sentBitmap = ThumbnailUtils.extractThumbnail(sentBitmap, 96, 96);
            // A failed decode or thumbnail returns false before any activity starts.
            if (sentBitmap == null) {
                CysavikApp.reportNonFatal(new FatalException("sentBitmap == null"));
                return false;
            }
            sentBitmap = AppUtils.blurBitmap(sentBitmap, 12);
            File localFile = FileUtils.getTmpFile("blur_bg");
            AppUtils.saveBitmapAsPng(localFile.getPath(), sentBitmap);
            intent.putExtra("bg", localFile.getPath());
        }
        intent.putExtra("type", type);
        intent.putExtra("path", path);
        intent.putExtra("from_gallery", fromGallery);
        // The source screen is passed by its enum name.
        intent.putExtra("s786f98sd90f8a70s9df7a0978sf", openFrom.name());
        intent.putExtra("is_animation_playing", openFromSnapAnimation);
        // The result comes back to the activity's onActivityResult with requestCode.
        activity.startActivityForResult(intent, requestCode);
        return true;
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void showRecordedVideo(String path, boolean inEditor) {
        openPostProcessing(2, path, inEditor, false);
        progressView.setVisibility(GONE);
    }

    @Override
    public final void showRecordingPrompt() {
        progressView.setVisibility(GONE);
    }

    @Override
    public final EffectEngine createVideoSession() {
        // Sizes the engine to the screen height minus the status bar, 56 dp and 48 dp. For
        // example, a 1080×1920 screen with a 63 px status bar at density 2.625 gives 1920 − 63 −
        // 147 − 126 = 1584 px.
        Context context = getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new EffectEngine(
                dm.widthPixels,
                dm.heightPixels - AppUtils.getStatusBarHeight(context)
                        - AppUtils.dpToPx(56, context)
                        - AppUtils.dpToPx(48, context));
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void onOrientationChanged(int orientation) {
        // 180 is folded into 0, so upside-down is handled as portrait. 90 turns the buttons to
        // -90, 270 turns them to 90, and any other value acts like 0.
        int actualOrientation = orientation == 180 ? 0 : orientation;
        int rotation;
        switch (actualOrientation) {
            default:
            case 0:
                controlPanel.flashButton.animate().rotation(0).setDuration(150).start();
                controlPanel.switchButton.animate().rotation(0).setDuration(150).start();
                controlPanel.recordButton.animate().rotation(0).setDuration(150).start();
                controlPanel.galleryButton.animate().rotation(0).setDuration(150).start();
                rotation = 0;
                break;
            case 90:
                controlPanel.flashButton.animate().rotation(-90).setDuration(150).start();
                controlPanel.switchButton.animate().rotation(-90).setDuration(150).start();
                controlPanel.recordButton.animate().rotation(-90).setDuration(150).start();
                controlPanel.galleryButton.animate().rotation(-90).setDuration(150).start();
                rotation = -90;
                break;
            case 270:
                controlPanel.flashButton.animate().rotation(90).setDuration(150).start();
                controlPanel.switchButton.animate().rotation(90).setDuration(150).start();
                controlPanel.recordButton.animate().rotation(90).setDuration(150).start();
                controlPanel.galleryButton.animate().rotation(90).setDuration(150).start();
                rotation = 90;
                break;
        }
        // In portrait, or outside the video-effects tab, the effect list is visible and tappable.
        // Pending effects are applied only in portrait on that tab. Items are rebound only when
        // their rotation actually changes.
        if (actualOrientation == 0 || !controlPanel.performer.isInteractive()) {
            controlPanel.effectsRecycler.removeOnItemTouchListener(controlPanel.touchListener);
            controlPanel.effectsRecycler.animate().alpha(1).setDuration(150).start();
            if (controlPanel.pendingEffects != null && controlPanel.performer.isInteractive()) {
                controlPanel.setEffects(controlPanel.pendingEffects, true);
            }
            if (actualOrientation == 0) {
                rotation = 0;
            } else {
                rotation = orientation == 90 ? -90 : 90;
            }
            if (controlPanel.effectsAdapter.rotation != rotation) {
                controlPanel.effectsAdapter.rotation = rotation;
                controlPanel.effectsAdapter.notifyItemRangeChanged(0, controlPanel.effectsAdapter.getItemCount());
            }
        } else {
            // the effects list is hidden while the video editor is held sideways
            controlPanel.effectsRecycler.addOnItemTouchListener(controlPanel.touchListener);
            controlPanel.effectsRecycler.animate().alpha(0).setDuration(150).start();
        }
        // The panel keeps the folded value, while the AR controller gets the raw one, including
        // 180.
        controlPanel.orientation = actualOrientation;
        if (arAnimationController != null) {
            arAnimationController.setOrientation(orientation);
        }
    }

    /**
     * Cancelling the rationale dialog leaves the editor.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        ((Activity) getContext()).onBackPressed();
    }

    /**
     * Request code 107, with onDialogDismissed passed as the dismiss callback. That callback
     * leaves the editor and turns the rationale back on.
     */
    private void onPermissionDialogOk(DialogInterface dialog, int which) {
        ((BaseAppCompatActivity) getContext()).checkAndRequestPermissions(PERMISSIONS, 107,
                this::onDialogDismissed);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        ((Activity) getContext()).onBackPressed();
        needShowDialog = true;
    }

    private void showExitDialog() {
        exitDialog.show();
    }


    public void setNeedShowDialog(boolean needShowDialog) {
        this.needShowDialog = needShowDialog;
    }

    private static void dismissPopupOnClick(PopupWindow popup, View v) {
        popup.dismiss();
    }

    /**
     * Dismissing the first-run tutorial resumes the editor again, which now starts the tab or asks
     * for permissions. This is skipped while paused.
     */
    private void onImageTutorDismissed() {
        if (!paused) {
            onResumeEditor();
            actionProvider.onPopupDismissed();
        }
    }

    private void onArTutorDismissed() {
        actionProvider.onPopupDismissed();
    }

    private static void dismissPopup(PopupWindow popup, View v) {
        popup.dismiss();
    }

    /**
     * A tap on the sheet's root view closes it.
     */
    private void onArMessageCancel(View v) {
        arMessagePopup.dismiss();
    }

    /**
     * Each share choice forwards the object, closes the sheet and logs the choice. Closing runs
     * onArMessageDismissed, which also unlocks orientation.
     */
    private void onShareArMessage(ChatARObject arObject, View v) {
        actionProvider.onActionArObject(arObject);
        arMessagePopup.dismiss();
        GoogleAnalyticsTracker.sendEvent("AR message mode", "AR share option chosen", "AR message");
    }

    private void onShareMoisheMessage(ChatARObject arObject, View v) {
        actionProvider.onActionMoisheObject(arObject);
        arMessagePopup.dismiss();
        GoogleAnalyticsTracker.sendEvent("AR message mode", "AR share option chosen", "Moishe message");
    }

    private void onPostArToProfile(ChatARObject arObject, View v) {
        actionProvider.onActionPostObject(arObject);
        arMessagePopup.dismiss();
        GoogleAnalyticsTracker.sendEvent("AR message mode", "AR share option chosen", "Post to profile");
    }

    private void onArMessageClosed(View v) {
        arMessagePopup.dismiss();
    }

    private void onArMessageDismissed() {
        actionProvider.onPopupDismissed();
        orientationListener.locked = false;
    }

    /**
     * Posted with a delay to show a popup at the bottom of the root view, with any failure to show
     * swallowed. hide dismisses only a showing popup, so it is harmless whether or not the post
     * has run.
     */
    private final class PopupShower implements Runnable {
        private PopupWindow popupWindow;

        public PopupShower(PopupWindow popupWindow) {
            this.popupWindow = popupWindow;
        }

        @Override
        public final void run() {
            try {
                popupWindow.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
            } catch (Exception e) {
                // the window may already be gone
            }
        }

        public final void hide() {
            if (popupWindow.isShowing()) popupWindow.dismiss();
        }
    }
}
