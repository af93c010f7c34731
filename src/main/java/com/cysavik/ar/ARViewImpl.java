/*
 * An abstract Android view that hosts an AR scene in an embedded libGDX view and decides on each
 * resume whether to ask for camera permission or build the AR session. A session picks one of
 * three renderers: an ARCore scene, a gyroscope-driven camera view or a plain camera view. An
 * ArGameRenderer is wired to an anonymous ArStateCallbacks whose methods post hint text,
 * reset-button and animation updates onto the app's main handler. The shared ARState field is
 * written by that callback and read by the hint logic and isIdleState. Detaching tears the
 * renderer down and nulls the references that later posted work checks.
 */
package com.cysavik.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.CustomViewApplication;
import com.telrorix.presentation.main.EditorView;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArGameRenderer;
import com.cysavik.ar.game.ArObject;
import com.cysavik.ar.utils.ArBitmapHolderFactory;
import com.cysavik.ar.utils.ModelLoader;
import com.cysavik.cnsn.R;
import com.cysavik.constants.EditorTexts;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.enums.TrackerGoogleAnalytics;
import com.cysavik.events.Event;
import com.cysavik.exception.ARCoreException;
import com.cysavik.exception.FatalException;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T is the host listener through which every lookup of activity, window and finishing flag goes,
 * so with no listener set the view counts its host as finishing and paused.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("MissingPermission")
public abstract class ARViewImpl<T extends ArScreenView.ArViewListener> extends CustomViewApplication implements ArScreenView<T> {

    /**
     * Starts as CREATING_REGULAR_AR_MESSAGE in initViews; within this class only the renderer's
     * onStateChanged callback rewrites it, and it drives updateActionDescription and isIdleState.
     */
    protected ARState state;
    /**
     * Source of the text bitmaps built in setArHolderText; nulled on detach so a capture still
     * queued on its handler returns early.
     */
    protected EditText arTextInput;
    protected ArObject arRenderer;
    protected boolean isArLoaded;
    /**
     * Keyed by integer, so a second runnable stored under the same key replaces the first; all
     * entries run once on the next resumeApplication and are then cleared, in HashMap iteration
     * order rather than insertion order.
     */
    protected Map<Integer, Runnable> pendingRunnables;
    protected ChatARObject chatObject;
    /**
     * Copied into gameController.loadProgress right after the controller is built; reassigning
     * this field later does not reach an existing controller.
     */
    protected ModelLoader.LoadProgress renderOptions;
    /**
     * Non-null once initArSession has built the GL view, which makes resumeApplication skip
     * building it again; onDetachedFromWindow resets it to null.
     */
    protected View libgdxView;
    protected int viewWidth;
    protected int viewHeight;
    protected FrameLayout libgdxContainer;
    /**
     * Null until initArSession runs and again after detach, which is why resetAr and
     * updateSelection check it.
     */
    @Nullable
    protected ArGameRenderer gameController;
    protected View arLessDescription;
    /**
     * When ARCore yields no usable session, true selects ArNoSensorCameraView and false selects
     * ArCameraConfig.
     */
    protected boolean useLegacyRenderer;
    @Nullable
    protected T controlParentListener;
    protected View descriptionContainer;
    protected TextView actionDescription;
    /**
     * Degrees written by onOrientationChanged, which folds 180 into 0; 0 keeps the overlays
     * upright, 90 and 270 rotate them sideways.
     */
    public int orientation;
    private View resetButton;
    /**
     * Kept so a repeated resume does not stack a second permission dialog, and so pauseApplication
     * can dismiss a dialog still showing.
     */
    private AlertDialog dialogDuo;
    private boolean arSupported;
    private ArGameRenderer.ArStateCallbacks arEventListener;
    /**
     * String resource chosen by onPlacingAvailabilityChanged; it stays 0 until that first call,
     * and updateActionDescription treats 0 as nothing to show.
     */
    private int pendingDescriptionRes;


    /**
     * Every constructor ends with initViews, so the layout and its child views exist before any
     * other method runs.
     */
    public ARViewImpl(Context context) {
        super(context);
        initViews(getContext());
    }

    public ARViewImpl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(getContext());
    }

    public ARViewImpl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The check keeps a repeated attach from registering twice; onDetachedFromWindow
        // unregisters with the same guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void initViews(Context context) {
        inflate(context, R.layout.view_ar, this);

        // Either the app-wide flag or a match on one of two device model substrings lets this
        // device try ARCore.
        arSupported = CysavikApp.getInstance().arSupported
                || android.os.Build.MODEL.contains("SM-G950")
                || android.os.Build.MODEL.contains("Pixel");
        // A gyroscope is required, and one specific brand and model pair is excluded even when it
        // reports one.
        useLegacyRenderer = AppUtils.hasGyroscope((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)) && !("Meizu".equals(android.os.Build.BRAND) && "U10".equals(android.os.Build.MODEL));
        resetButton = findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(v -> resetAr());
        actionDescription = (TextView) findViewById(R.id.action_description);
        descriptionContainer = findViewById(R.id.action_description_container);
        pendingRunnables = new HashMap<>();
        // Every view starts in this state, so isIdleState is true until a chat object is set or
        // the renderer reports a new state.
        state = ARState.CREATING_REGULAR_AR_MESSAGE;
        new StringBuilder("onCreate mARState = ").append(state);
        arTextInput = (EditText) findViewById(R.id.hack_text_for_ar);
        arLessDescription = findViewById(R.id.ar_less_description);
    }

    /**
     * Does nothing before a session exists; otherwise it resets the scene and hides the button
     * that onPauseTimeout faded in.
     */
    protected final void resetAr() {
        if (gameController != null) {
            gameController.onTouchReset();
            resetButton.setVisibility(GONE);
        }
    }

    /**
     * Needs gameController to be non-null, so call it only between initArSession and detach.
     */
    public void setCameraMoveDetectorDisable(boolean disable) {
        gameController.setSceneTracking(disable);
    }

    @Override
    public void resumeApplication() {
        // pauseApplication hides the container, so a hint left from before the pause is shown
        // again here; the rotation is posted so it runs after this resume pass.
        if (!TextUtils.isEmpty(actionDescription.getText())) {
            descriptionContainer.setVisibility(VISIBLE);
            CysavikApp.getInstance().mainHandler.post(this::applyOrientation);
        }
        // Work queued while the view could not act runs once here and is then dropped so it does
        // not repeat on a later resume.
        if (pendingRunnables.size() != 0) {
            for (Runnable pendingRunnable : pendingRunnables.values()) {
                pendingRunnable.run();
            }
            pendingRunnables.clear();
        }

        // isHostFinishing() is true when there is no host listener or the host is finishing. In that case no
        // dialog is shown and no session is built.
        sessionAllowed = !isHostFinishing();
        // pauseApplication reads the same flag and skips its own work when no session was allowed.
        if (!sessionAllowed) {
            super.resumeApplication();
            return;
        }
        // hasCameraPermission() reports whether the camera can be used; otherwise ask for the permission
        if (!hasCameraPermission()) {
            // Cancelling and declining both finish the host, while the positive button requests
            // the permissions with code 109.
            if (dialogDuo == null || !dialogDuo.isShowing()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setCancelable(true);
                dialogBuilder.setOnCancelListener(this::onCameraDialogCancelled);
                dialogBuilder.setMessage(R.string.camera_permission_dialog);
                dialogBuilder.setPositiveButton(R.string.sharevk_ok, this::onCameraPermissionClicked);
                dialogBuilder.setNegativeButton(R.string.location_access_no, this::onCameraDialogDeclined);
                dialogDuo = dialogBuilder.create();
                dialogDuo.show();
            }
        } else if (libgdxView == null) {
            initArSession();
        }
        super.resumeApplication();
    }

    /**
     * Orientations 0 and 180 are upright; any other value rotates the overlays, and applyRotation
     * treats every value other than 90 as the 270 case.
     */
    private void applyOrientation() {
        if (orientation != 0 && orientation != 180)
            applyRotation(orientation);
    }

    /**
     * Returns false only when ARCore reports INSTALL_REQUESTED; no GL view is built then, so the
     * next resume retries, and because installRequested is now true, requestInstall is called with
     * false and does not prompt again.
     */
    protected boolean initArSession() {
        com.badlogic.gdx.backends.android.AndroidApplicationConfiguration config = new com.badlogic.gdx.backends.android.AndroidApplicationConfiguration();
        config.a = 8;
        config.b = 8;
        config.g = 8;
        config.r = 8;
        Session mArSession;
        new StringBuilder("supportedARCore ").append(arSupported);
        if (arSupported) {
            try {
                switch (ArCoreApk.getInstance().requestInstall(getActivity(), !installRequested)) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        return false;
                    case INSTALLED:
                        installRequested = false;
                        break;
                    default:
                        break;
                }
                mArSession = new Session(getContext());
                arLessDescription.setVisibility(GONE);
            } catch (Exception e) {
                e.printStackTrace();
                CysavikApp.reportNonFatal(new ARCoreException(e));
                installRequested = false;
                mArSession = showArUnavailable();
            }
            new StringBuilder("installRequested ").append(installRequested);
        } else
            mArSession = showArUnavailable();

        Tracker tracker = CysavikApp.getInstance().getTracker(TrackerGoogleAnalytics.APP_TRACKER);
        String arModeLabel;
        // Three tiers: a device with a gyroscope but no usable ARCore session gets
        // ArNoSensorCameraView with the gyroscope label, and one with neither gets ArCameraConfig
        // with the nothing label.
        if (mArSession != null && ArSceneRenderer.isArSupported(mArSession)) {
            arRenderer = new ArSceneRenderer(mArSession, getContext());
            arModeLabel = EditorTexts.ModeLabels.arModeLabel;
        } else if (useLegacyRenderer) {
            arRenderer = new ArNoSensorCameraView(getContext());
            arModeLabel = EditorTexts.ModeLabels.gyroscopeLabel;
        } else {
            arRenderer = new ArCameraConfig(getContext());
            arModeLabel = EditorTexts.ModeLabels.nothingLabel;
        }
        // Camera errors reported by the renderer are moved onto the main handler and end in the
        // host's camera-not-available alert.
        arRenderer.setCameraErrorListener(this::postToMainThread);
        tracker.set("&cd6", arModeLabel);
        // The fragment height plus half the space left under the fragment and toolbar, in integer
        // division; with a fragment of 200, screen height 1920 and toolbar 56 this is 200 + (1920
        // - 200 - 56) / 2 = 1032.
        int anchorTopMargin = getResources().getDimensionPixelSize(R.dimen.choose_anim_fragment_height) +
                (getResources().getDisplayMetrics().heightPixels
                        - getResources().getDimensionPixelSize(R.dimen.choose_anim_fragment_height)
                        - getResources().getDimensionPixelSize(R.dimen.toolbar_standard_size)) / 2;

        // Called by the game controller; each method that touches views posts its work to the main
        // handler so view changes happen on the main thread.
        arEventListener = new ArGameRenderer.ArStateCallbacks() {
            @Override
            public final void onModelReady() {
                CysavikApp.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        clearActionDescription();
                    }
                });
            }

            @Override
            public final void onPlacingAvailabilityChanged(boolean trackingGood, boolean trackingLost) {
                // Stored even when tracking is lost, so updateActionDescription can show it later;
                // good tracking picks the locate hint and bad tracking the marker hint.
                pendingDescriptionRes = trackingGood ? R.string.ar_locate_cysavik : R.string.marker_right_placce_row2;

                if (trackingLost)
                    return;

                CysavikApp.getInstance().mainHandler.post(()->showPendingDescription());
            }

            private void showPendingDescription() {
                setTextActionDescription(pendingDescriptionRes);
            }

            @Override
            public final void onModelLoaded() {
                new StringBuilder("onModelPrepared mARState = ").append(state);
                CysavikApp.getInstance().mainHandler.post(ARViewImpl.this::startAnimations);
            }

            @Override
            public final List<String> getModelNames() {
                List<String> animations = null;
                if (chatObject != null && !chatObject.getAr_models().isEmpty())
                    animations = chatObject.getAr_models().get(0).getAnimations();
                return animations;
            }

            @Override
            public final void onModelVisibilityChanged(boolean surfaceFound) {
                new StringBuilder("onChangeModelVisibility ").append(state);
                CysavikApp.getInstance().mainHandler.post(()->applyActionDescription(surfaceFound));
            }

            private void applyActionDescription(boolean surfaceFound) {
                updateActionDescription(surfaceFound);
            }

            @Override
            public final ARState getState() {
                return state;
            }

            @Override
            public final void onStateChanged(ARState state, boolean modelVisible) {
                new StringBuilder("handleNewARState ").append(state);
                ARViewImpl.this.state = state;
                // The new state is always recorded, but the visibility refresh is skipped while
                // the host reports a saved instance state.
                ActivityHost activity = getCommonActivity();
                if (activity != null && activity.isSavedInstanceState())
                    return;
                CysavikApp.getInstance().mainHandler.post(()->applyModelVisibility(modelVisible));
            }

            private void applyModelVisibility(boolean modelVisible) {
                // This call resolves to the callback's own onModelVisibilityChanged, not the outer
                // method, so the refresh takes a second main-handler post before reaching
                // updateActionDescription.
                onModelVisibilityChanged(modelVisible);
            }

            @Override
            public final boolean isRenderingPaused() {
                Activity activity = getActivity();
                // Rendering counts as paused when the GL view is gone, there is no host activity,
                // or the activity is finishing.
                return ARViewImpl.this.graphics.view == null || activity == null || activity.isFinishing();
            }

            @Override
            public final String getCityTourModelName() {
                // Needs a chat object with at least one model; a model named x yields
                // "ar_museum/x" here and "ar_museum/sounds/x.mp3" for the music.
                return "ar_museum/" + chatObject.getAr_models().get(0).getNotSafeARModel().getName();
            }

            @Override
            public final String getCityTourMusicName() {
                return "ar_museum/sounds/" + chatObject.getAr_models().get(0).getNotSafeARModel().getName() + ".mp3";
            }

            @Override
            public final void onTrackingLost(boolean isResumed) {
                CysavikApp.getInstance().mainHandler.post(()->applyMarkerHint(isResumed));
            }

            private void applyMarkerHint(boolean isResumed) {
                updateMarkerHint(isResumed);
            }

            @Override
            public final void onPauseTimeout() {
                // The button is faded in from alpha 0; resetAr hides it again after the reset.
                CysavikApp.getInstance().mainHandler.post(()->showResetButton());
            }

            private void showResetButton() {
                resetButton.setAlpha(0);
                resetButton.setVisibility(VISIBLE);
                resetButton.animate().alpha(1).start();
            }
        };
        // isIdleState is evaluated once, here, before any onStateChanged call can change the
        // state.
        gameController = new ArGameRenderer(arRenderer, getResources().getColor(R.color.tab_main_navigation_bg_normal),
                getResources().getColor(R.color.square_disabled_color),
                getResources().getColor(R.color.maps_bubble),
                isIdleState(),
                arEventListener,
                getDestination(),
                anchorTopMargin
        );
        gameController.loadProgress = renderOptions;
        libgdxView = initializeForView(gameController, config);
        viewWidth = graphics.width;
        viewHeight = graphics.height;
        if (graphics.view instanceof SurfaceView)
            ((SurfaceView) graphics.view).getHolder().setFormat(PixelFormat.RGBA_8888);
        graphics.view.setKeepScreenOn(true);
        libgdxContainer = (FrameLayout) findViewById(R.id.libgdx_view);
        // The GL view is added only when the container is empty, so a second call on an occupied
        // container leaves the earlier child in place.
        if (libgdxContainer.getChildAt(0) == null)
            libgdxContainer.addView(libgdxView, 0);
        return true;
    }

    @Nullable
    protected LatLng getDestination() {
        return null;
    }

    private void postToMainThread(Runnable cancelRunnable) {
        CysavikApp.getInstance().mainHandler.post(()->showCameraNotAvailable(cancelRunnable));
    }

    /**
     * Returns null so callers can assign the no-AR result straight to the session variable.
     */
    @Nullable
    private Session showArUnavailable() {
        arLessDescription.setVisibility(VISIBLE);
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    public void clearActionDescription() {
        // R.string.empty is the value setTextActionDescription treats as a request to hide the
        // container.
        setTextActionDescription(R.string.empty);
    }

    /**
     * Skips the idle state; a missing model list is reported as non-fatal and an empty animation
     * list stops silently, otherwise the first model's animations are selected with an empty
     * selection.
     */
    public void startAnimations() {
        if (isIdleState())
            return;
        List<ARModelAttach> models = chatObject.getAr_models();
        if (models == null || models.isEmpty()) {
            CysavikApp.reportNonFatal(new FatalException("startAnimations ar models null " + chatObject.getId()));
            return;
        }
        List<String> items = models.get(0).getAnimations();
        if (items == null || items.isEmpty())
            return;
        updateSelection(items, "");
    }

    protected void updateSelection(List<String> items, String selection) {
        if (gameController != null)
            gameController.selectAnimation(items, selection);
    }

    /**
     * In a sideways orientation the container keeps its translationY and moves on X; with
     * orientation 90, width 1080 and container height 120 it rotates to -90 and shifts to 540 - 80
     * = 460. The text is set even when hiding.
     */
    public void setTextActionDescription(int stringId) {
        if (stringId == R.string.empty)
            descriptionContainer.setVisibility(GONE);
        else {
            descriptionContainer.setVisibility(VISIBLE);
            if (orientation != 0 && orientation != 180) {
                if (orientation == 90)
                    animateView(AnimateViewType.DESCRIPTION_CONTAINER, -90, getWidth() / 2 - descriptionContainer.getHeight() / 1.5f, descriptionContainer.getTranslationY());
                else
                    animateView(AnimateViewType.DESCRIPTION_CONTAINER, 90, -getWidth() / 2 + descriptionContainer.getHeight() / 1.5f, descriptionContainer.getTranslationY());
            }
        }
        actionDescription.setText(stringId);
    }

    /**
     * A resumed tracker shows the marker hint; otherwise both the hint and the reset button are
     * hidden.
     */
    protected void updateMarkerHint(boolean isResumed) {
        if (isResumed)
            setTextActionDescription(R.string.marker_right_placce_row2);
        else {
            setTextActionDescription(R.string.empty);
            resetButton.setVisibility(GONE);
        }
    }

    /**
     * Subclasses can override this; the base class only refreshes the hint text.
     */
    protected void onModelVisibilityChanged(boolean modelVisible) {
        updateActionDescription(modelVisible);
    }

    protected void onArReady() {}

    /**
     * Only two states produce text; in the marker-and-placing state with the model hidden and good
     * tracking reported earlier, the stored locate hint is shown, while a visible model or no
     * report yet clears it.
     */
    public final void updateActionDescription(boolean isModelVisible) {
        new StringBuilder("onChangeModelVisibility() isModelVisible = ").append(isModelVisible).append(" arState = ").append(state);
        switch (state) {
            case SHOWING_3D_MARKER_MOISHE_MESSAGE:
                setTextActionDescription(isModelVisible ? R.string.empty : R.string.marker_look_around);
                break;
            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
                if (isModelVisible || pendingDescriptionRes == 0)
                    setTextActionDescription(R.string.empty);
                else
                    setTextActionDescription(pendingDescriptionRes);
                break;
            default:
                break;
        }
    }

    private void onCameraDialogCancelled(DialogInterface dialogInterface) {
        finishHost();
    }

    private void onCameraDialogDeclined(DialogInterface dialog, int which) {
        finishHost();
    }

    /**
     * With no host activity this does nothing.
     */
    public final void finishHost() {
        Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    /**
     * Idle only when there is no chat object and the state is none of the ten loading, marker or
     * placing states listed.
     */
    protected final boolean isIdleState() {
        return chatObject == null && state != ARState.SHOWING_LOAD_AR_MOISHE_MESSAGE
                && state != ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE
                && state != ARState.SHOWING_3D_MARKER_MOISHE_MESSAGE
                && state != ARState.SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE
                && state != ARState.CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE
                && state != ARState.SHOWING_LOAD_AR_CITY_TOUR
                && state != ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR
                && state != ARState.SHOWING_3D_MARKER_CITY_TOUR
                && state != ARState.SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR
                && state != ARState.CYSAVIK_IS_AT_PLACE_CITY_TOUR;
    }

    @Nullable
    private ActivityHost getCommonActivity() {
        return controlParentListener != null ? controlParentListener.getActivityHost() : null;
    }

    /**
     * No host counts as paused.
     */
    protected final boolean isHostPaused() {
        ActivityHost activity = getCommonActivity();
        return activity == null || activity.isPaused();
    }

    @Nullable
    @Override
    public Window getApplicationWindow() {
        if (controlParentListener != null)
            return controlParentListener.getHostWindow();
        return null;
    }

    @Nullable
    protected Activity getActivity() {
        ActivityHost common = getCommonActivity();
        return common != null ? common.getActivity() : null;
    }

    @Override
    public void setControlParentListener(@Nullable T listener) {
        controlParentListener = listener;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    protected final boolean isHostFinishing() {
        return controlParentListener == null || controlParentListener.isFinishing();
    }

    /**
     * 180 is folded into 0; sideways orientations drop the hint's side margins and rotate the
     * overlays, and upright restores toolbar-width margins and animates all three overlays back to
     * zero rotation and offset.
     */
    public final void onOrientationChanged(int newOrientation) {
        if (newOrientation == 180)
            newOrientation = 0;
        new StringBuilder("OnOrientationChanged getWidth()=").append(getWidth()).append(" getHeight()=").append(getHeight());
        orientation = newOrientation;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) arLessDescription.getLayoutParams();
        if (newOrientation == 90 || newOrientation == 270) {
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            applyRotation(newOrientation);
        } else {
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.toolbar_standard_size);
            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.toolbar_standard_size);
            animateView(AnimateViewType.AR_DESCRIPTION, 0, 0, 0);
            animateView(AnimateViewType.RESET_BTN, 0, 0, 0);
            animateView(AnimateViewType.DESCRIPTION_CONTAINER, 0, 0, 0);
        }
        arLessDescription.setLayoutParams(layoutParams);
    }

    public void onEventMainThread(Event.ConversationCallBack event) {
        new StringBuilder("onEventMainThread ConversationCallBack event = ").append(event);
        // Only task code 22221 is forwarded, and only while a host listener is set.
        if (event.callTask.intValue() == 22221) {
            new StringBuilder("onEventMainThread CONNECTED_TO_USER mControlParentListener = ").append(controlParentListener);
            if (controlParentListener != null)
                controlParentListener.onConnectedToUser();
        }
    }

    @Override
    public void pauseApplication() {
        new StringBuilder("onPause isFinishing ").append(isHostFinishing());
        // super runs first on every path; the steps after it run only when resume allowed a
        // session.
        super.pauseApplication();
        if (!sessionAllowed)
            return;

        // A permission dialog still showing when the host pauses is dismissed and the host
        // finished, the same outcome as declining it.
        if (dialogDuo != null && dialogDuo.isShowing()) {
            dialogDuo.dismiss();
            finishHost();
        }
        descriptionContainer.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        new StringBuilder("onDestroy isFinishing ").append(isHostFinishing());
        controlParentListener = null;
        // A queued text-bitmap capture finds arTextInput nulled below and does nothing; the
        // window's handler is shared, so its queue is left alone.
        gameController = null;
        if (arRenderer != null) {
            arRenderer.pause();
            arRenderer.dispose();
        }
        arRenderer = null;
        if (libgdxContainer != null && libgdxContainer.getChildAt(0) != null)
            libgdxContainer.removeView(libgdxView);
        libgdxView = null;
        arTextInput = null;
        pendingRunnables.clear();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Rotation 90 turns the overlays to -90 and any other value mirrors the signs; for the hint
     * with width 1080, height 1920, hint height 100 and margin 40, X is -540 + 50 = -490 and Y is
     * 960 - 50 - 40 = 870.
     */
    private void applyRotation(float rotation) {
        if (rotation == 90) {
            animateView(AnimateViewType.AR_DESCRIPTION, -90, -getWidth() / 2 + arLessDescription.getHeight() / 2f, getHeight() / 2 - arLessDescription.getHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.ar_hint_margin));
            animateView(AnimateViewType.RESET_BTN, -90, getWidth() / 2 - resetButton.getHeight() * 2f, -getHeight() / 2 + resetButton.getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.reset_btn_margin_bottom));
            animateView(AnimateViewType.DESCRIPTION_CONTAINER, -90, getWidth() / 2 - descriptionContainer.getHeight() / 1.5f, -getHeight() / 2 + descriptionContainer.getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.ar_desc_bottom_margin));
        } else {
            animateView(AnimateViewType.AR_DESCRIPTION, 90, getWidth() / 2 - arLessDescription.getHeight() / 2f, getHeight() / 2 - arLessDescription.getHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.ar_hint_margin));
            animateView(AnimateViewType.RESET_BTN, 90, -getWidth() / 2 + resetButton.getHeight() * 2f, -getHeight() / 2 + resetButton.getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.reset_btn_margin_bottom));
            animateView(AnimateViewType.DESCRIPTION_CONTAINER, 90, -getWidth() / 2 + descriptionContainer.getHeight() / 1.5f, -getHeight() / 2 + descriptionContainer.getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.ar_desc_bottom_margin));
        }
    }

    /**
     * Each call starts a 150 ms animation toward absolute rotation and translation values, so
     * repeated calls replace rather than add.
     */
    private void animateView(AnimateViewType type, float rotation, float translationX, float translationY) {
        switch (type) {
            case AR_DESCRIPTION:
                arLessDescription.animate().rotation(rotation).translationX(translationX).translationY(translationY).setDuration(150).start();
                break;
            case RESET_BTN:
                resetButton.animate().rotation(rotation).translationX(translationX).translationY(translationY).setDuration(150).start();
                break;
            case DESCRIPTION_CONTAINER:
                descriptionContainer.animate().rotation(rotation).translationX(translationX).translationY(translationY).setDuration(150).start();
                break;
            default:
                break;
        }
    }

    /**
     * The context must be a BaseAppCompatActivity for this cast to hold.
     */
    private void onCameraPermissionClicked(DialogInterface dialog, int which) {
        ((BaseAppCompatActivity) getContext()).checkAndRequestPermissions(EditorView.PERMISSIONS, 109);
    }

    /**
     * With no host listener the camera error is dropped.
     */
    private void showCameraNotAvailable(Runnable cancelRunnable) {
        if (controlParentListener != null)
            controlParentListener.showCameraNotAvailableAlert(cancelRunnable);
    }

    protected static boolean isSupported() {
        return true;
    }

    /**
     * The EditText is styled and filled now, and the bitmap is taken in a posted runnable after
     * the view has processed the new text and margins; a title gets a single line and a -200 px
     * left margin, body text gets 50 dp and 100 dp margins and wraps.
     */
    public final void setArHolderText(String text, int dimension, ArBitmapHolderFactory.TYPE textType, int color, @Nullable Runnable onFinish) {
        new StringBuilder("setTextToArHolder ").append(textType).append(" text ").append(text);
        arTextInput.setTextColor(color);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) arTextInput.getLayoutParams();
        int leftMargin, rightMargin, topMargin = 0;
        if (textType.equals(ArBitmapHolderFactory.TYPE.TITLE)) {
            leftMargin = -200;
            rightMargin = 0;
            arTextInput.setSingleLine(true);
        } else {
            leftMargin = AppUtils.dpToPx(50, getContext());
            rightMargin = AppUtils.dpToPx(100, getContext());
            arTextInput.setSingleLine(false);
        }
        params.setMargins(leftMargin, topMargin, rightMargin, 0);
        arTextInput.setLayoutParams(params);
        arTextInput.setText(text);
        arTextInput.post(new Runnable() {
            @Override
            public void run() {
                // arTextInput is nulled on detach, so a capture queued before teardown stops here.
                if (arTextInput == null)
                    return;
                Bitmap textBmp = null;
                // Empty text passes a null bitmap to the controller.
                if (!TextUtils.isEmpty(text)) {
                    arTextInput.setDrawingCacheEnabled(true);
                    arTextInput.buildDrawingCache();
                    textBmp = arTextInput.getDrawingCache();
                    // Copied because disabling the drawing cache right after frees the cached
                    // bitmap.
                    textBmp = textBmp.copy(textBmp.getConfig(), false);
                    arTextInput.setDrawingCacheEnabled(false);
                }
                switch (textType) {
                    case TITLE:
                        new StringBuilder("setTextToArHolder  color = ").append(color);
                        gameController.setTitleToHolder(text, textBmp, dimension, color);
                        break;
                    case TEXT:
                        gameController.setTextToHolder(text, textBmp, dimension);
                        break;
                    default:
                        break;
                }
                if (onFinish != null)
                    onFinish.run();
                // Titles report their color and body text its length as the event value.
                GoogleAnalyticsTracker.sendEvent("AR message mode",
                        textType == ArBitmapHolderFactory.TYPE.TITLE ? "AR title added" : "AR text added",
                        String.valueOf(textType == ArBitmapHolderFactory.TYPE.TITLE ? color : text.length()));
            }
        });
    }

    /**
     * Picks which of the three overlay views animateView moves.
     */
    private enum AnimateViewType {AR_DESCRIPTION, RESET_BTN, DESCRIPTION_CONTAINER}
}
