/*
 * A popup over the chat activity that shows a live preview from the legacy android.hardware.Camera
 * API and hosts the shutter, flash, camera-switch and resize controls. Showing it registers the
 * popup as the TextureView listener; once the texture exists, startCamera opens and configures the
 * camera on a background executor and streams the preview into that texture. Release goes through
 * releaseCameraAsync to stopCamera on the same executor, which may start the camera again or,
 * after an IOException, reopen the whole popup. The isStarting, isStopping, isRestart,
 * previewStarted and retryScheduled flags coordinate the main thread and that executor.
 * setViewState switches between preview, permission, error and failed layouts, and
 * CameraOrientationListener rotates the controls and expands or collapses the sliding panel as the
 * device turns.
 */
package com.cysavik.ui.view.chat.attachments;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.FlashBtn;
import com.cysavik.ui.view.chat.DispatchKeyLinearLayout;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.util.AppUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.dalromex.CallSessionManager;
import com.dalromex.consts.Consts;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AttachmentCameraPopup extends ActivityPopupWindow<ChatActivity> implements TextureView.SurfaceTextureListener, FlashBtn.FlashController {

    private static final String TAG = "c";

    /**
     * View states for setViewState; once STATE_CAMERA_ERROR has been set, setViewState ignores
     * every later state, including STATE_PREVIEW.
     */
    private static final int STATE_PREVIEW = 1;
    private static final int STATE_NO_PERMISSION = 2;
    private static final int STATE_CAMERA_ERROR = 3;
    private static final int STATE_CAMERA_FAILED = 4;

    /**
     * Opened in startCamera's background task and set back to null by stopCamera and
     * showCameraError; null means no camera is held.
     */
    private Camera                  camera;
    /**
     * Stored by onSurfaceTextureAvailable and handed to Camera.setPreviewTexture, so the camera
     * must not start before the texture arrives.
     */
    private SurfaceTexture          surfaceTexture;
    private CameraOrientationListener orientationListener;
    private View.OnTouchListener     touchInterceptor;
    private boolean collapseRequested;
    /**
     * The presenter is held weakly, so get() can return null; most callers check for that before
     * using it.
     */
    private WeakReference<ChatAttachmentsPresenter> chatFragmentRef;
    /**
     * Set true right after Camera.open succeeds; the three-second check in startCamera reads it to
     * decide whether to show the error state.
     */
    private boolean cameraOpened;
    private BaseAppCompatActivity orientationLocker;
    private TextureView        previewTexture;
    private ViewGroup          hintLayout;
    private ViewGroup          previewContainer;
    private RelativeLayout     overlayLayout;
    private TextView           hintText;
    private TextView           messageText;
    private TextView           retryText;
    private CustomImageView    shutterButton;
    private MediaRecorder      mediaRecorder;
    private View.OnTouchListener shutterTouchListener;
    /**
     * Passed to Camera.open and reported to the flash button through getCameraId.
     */
    private int                  cameraId;
    private SlidingUpPanelLayout slidingPanel;
    private CustomImageView      resizeButton;
    private CustomImageView      switchCameraButton;
    private View                 errorDivider;
    private ViewGroup            errorLayout;
    private TextView             rotatingLabel;
    private int                  overlayWidth;
    private boolean              landscapeLayoutApplied;
    private FlashBtn flashButton;
    /**
     * Added to the panel height in adjustHintHeight to size the hint layout.
     */
    private int                  hintOffset;
    /**
     * Landscape mode: when true, showAtLocation expands the panel, onSurfaceTextureAvailable
     * applies the landscape layout, and rotateControls shifts every angle by -90.
     */
    private boolean              requestedLandscape;
    private boolean              isPortrait;
    private int               viewState;
    /**
     * When true, a new surface texture starts the camera, and a restart in stopCamera starts it
     * again if the popup is still showing.
     */
    private boolean           startPending;
    /**
     * Set once startPreview succeeds; stopCamera(true) returns without releasing anything once
     * this is true.
     */
    private boolean           previewStarted;
    /**
     * Set after a generic start failure or by stopCamera(true) and cleared after a start that
     * reaches the end; stopCamera reads it to choose between starting again and detaching the
     * texture listener.
     */
    private boolean           isRestart;
    private boolean           hintHidden;
    /**
     * Forms the captured file name "<photoTimestamp>cp.jpg" inside MediaStorage.IMAGE_DIR that
     * discardCapture deletes.
     */
    private long              photoTimestamp;
    /**
     * Set by the first IOException in startCamera; stopCamera consumes it and reopens the popup.
     */
    private boolean retryScheduled;
    /**
     * IOExceptions seen while starting; e.g. the first makes it 1 and schedules a reopen, the
     * second makes it 2, which is over 1, so it resets to 0 and the attachments are hidden
     * instead.
     */
    private long    ioExceptionCount;
    /**
     * Largest height of the first supported picture size seen over all opens; startCamera compares
     * each newly opened camera against it.
     */
    private int             maxPictureHeight;
    private int    pictureWidth;
    /**
     * Re-entry guards: isStarting blocks a second startCamera while one is queued, isStopping
     * blocks overlapping stopCamera and releaseCameraAsync calls.
     */
    private boolean isStarting;
    private boolean isStopping;

    @Override
    public void showAtLocation(View anchor, int gravity, int x, int y) {
        // Nothing is registered or shown when no activity can host the popup.
        if (getActivityIfShowable(anchor) == null) {
            return;
        }

        // stopCamera clears this listener when it does not restart, so it is attached again on
        // every show to get onSurfaceTextureAvailable.
        previewTexture.setSurfaceTextureListener(this);

        setTouchInterceptor(touchInterceptor);
        orientationListener.enable();

        showSafely(anchor, gravity, x, y);
        ChatAttachmentsPresenter presenter = chatFragmentRef.get();
        if (presenter != null) {
            // Outside landscape mode the activity is pinned to its current orientation,
            // sensor-landscape if it is landscape and portrait otherwise, so it does not rotate
            // under the preview; dismiss restores USER.
            if (!requestedLandscape) {
                if (presenter.chatFragment.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    presenter.chatFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    presenter.chatFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                // In landscape mode the panel is expanded 100 ms later, after the window has been
                // shown, and the resize button closes the attachments.
                resizeButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        expandPanel();
                    }
                }, 100);

                resizeButton.setOnClickListener(new View
                        .OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {
                                presenter.hideAttachments(true);
                            }
                        }
                );
            }
        }
        new StringBuilder("initFlashBtn flash ")
                .append(orientationLocker.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                .append(" currentCameraId = ").append(cameraId);
        // Lets FlashBtn call getCameraId, setMode and isAvailable on this popup; dismiss clears it
        // again.
        flashButton.setFlashController(this);
    }

    @Override
    public void dismiss() {
        // The orientation listener and recorder are released before the activity check so they are
        // dropped even when the activity is gone.
        orientationListener.disable();
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        this.flashButton.setFlashController(null);

        if (getActivityOrNull() == null) {
            return;
        }
        dismissSafely();
        ChatAttachmentsPresenter presenter = chatFragmentRef.get();
        if (presenter != null && presenter.chatFragment != null) {
            // Undoes the orientation lock set in showAtLocation.
            presenter.chatFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            new StringBuilder("handleCameraClose chatFragment.getActivity() = ").append(presenter.chatFragment.getActivity());
        }
        // Deletes any pending captured photo without restarting the preview; the camera itself is
        // released through onSurfaceTextureDestroyed.
        discardCapture(false);
        collapsePanel();
    }


    /**
     * Synchronized with the isStarting guard, so only one open is queued at a time; the open and
     * configuration run on the executor that releaseCameraAsync also uses.
     */
    private synchronized void startCamera() {

        if (isStarting) {
            return;
        }

        // the camera is taken by an active video call
        if ( CallSessionManager.getInstance().getCallData() != null &&
                CallSessionManager.getInstance().getCallData().getConnectedToRoom() &&
                    CallSessionManager.getInstance().getConferenceType() == Consts.ConferenceType.CONFERENCE_TYPE_VIDEO) {
            // The failed state is shown on the main thread and isStarting stays false, so a later
            // call may try again.
            CysavikApp.getInstance().mainHandler.post(() -> showCameraFailed());
            return;
        }

        isStarting = true;

        // Watchdog: if Camera.open has not succeeded within 3000 ms, the error state is shown; it
        // stays even if the open finishes later, because that state is sticky.
        CysavikApp.getInstance().mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!cameraOpened) {
                    showCameraError();
                }
            }
        }, 3000);

        CysavikApp.getInstance().executeOnSingleThread(new Runnable() {
            @Override
            public void run() {
                ChatActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                try {
                    // View calls are posted to the main handler because this task runs off the UI
                    // thread.
                    CysavikApp.getInstance().mainHandler.post(() -> shutterButton.setEnabled(true));
                    new StringBuilder("startCamera id = ").append(Thread.currentThread().getId())
                            .append(" isStopping = ").append(isStopping);
                    camera = Camera.open(cameraId);
                    cameraOpened = true;
                    Camera.Parameters camParams = camera.getParameters();

                    boolean orientationFixRequired;
                    // Compares the first supported picture height with the largest seen so far;
                    // e.g. a first open reporting 3000 sets the maximum to 3000 with no fix, and a
                    // later open reporting 2448 requires the fix.
                    int lastPictureHeight = camParams.getSupportedPictureSizes().get(0).height;
                    if (maxPictureHeight < lastPictureHeight) {
                        maxPictureHeight = lastPictureHeight;
                        orientationFixRequired = false;
                    } else if (lastPictureHeight < maxPictureHeight) {
                        orientationFixRequired = true;
                    } else {
                        orientationFixRequired = false;
                    }
                    // The display orientation depends on the fix flag and on the display's current
                    // rotation.
                    AppUtils.setCameraDisplayOrientation(camera, orientationFixRequired, activity.getWindowManager().getDefaultDisplay().getRotation());

                    // Carries the flash button's current mode into the new camera's parameters.
                    camParams.setFlashMode(AttachmentCameraPopup.this.flashButton.getCurrentParams());
                    AppUtils.setFocusModeAuto(camParams, camera);
                    Pair<Integer, Integer> previewSize;
                    // One device model's front camera gets a fixed 960x720 preview size; every
                    // other case uses the size AppUtils picks from the display metrics.
                    if (Build.MODEL.equals("GT-I9300") && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        previewSize = new Pair<>(960, 720);
                    } else {
                        previewSize = AppUtils.getOptimalPreviewSize(camParams, activity.getResources().getDisplayMetrics());
                    }
                    camParams.setPreviewSize(previewSize.first, previewSize.second);
                    Pair<Integer, Integer> size;
                    // Any failure while choosing the picture size falls back to 960x720 and is
                    // reported, so the start continues.
                    try {
                        size = AppUtils.chooseBestPreviewSize(camParams.getSupportedPictureSizes(),
                                activity.getResources().getDisplayMetrics(), false);
                    } catch (Exception ex) {
                        size = new Pair<>(960, 720);
                        CysavikApp.reportNonFatal(ex);
                    }
                    camParams.setPictureSize(size.first, size.second);

                    pictureWidth = size.first;
                    new StringBuilder("pic size = ").append(size.first).append("x").append(size.second);

                    // A rejected parameter set is only reported, and the preview still starts with
                    // the camera's current parameters.
                    try {
                        camera.setParameters(camParams);
                    } catch (Exception ex) {
                        CysavikApp.reportNonFatal(ex);
                    }
                    new StringBuilder("startCamera surfaceTexture = ").append(surfaceTexture);

                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();
                    previewStarted = true;

                } catch (NullPointerException npe) {
                    CysavikApp.reportNonFatal(npe);
                    CysavikApp.getInstance().mainHandler.post(this::showError);
                } catch (IOException e) {
                    ioExceptionCount++;
                    releaseCameraAsync();
                    isStarting = false;
                    new StringBuilder("IOExceptionCount = ").append(ioExceptionCount);
                    if (ioExceptionCount > 1) {
                        ioExceptionCount = 0;
                        getActivity().runOnUiThread(this::hideAttachments);
                        return;
                    }
                    retryScheduled = true;
                    return;
                } catch (Exception ex) {
                    CysavikApp.getInstance().mainHandler.post(this::collapsePanel);
                    CysavikApp.reportNonFatal(ex);
                    isRestart = true;
                    new StringBuilder("exception startCamera isRestart = ").append(isRestart);
                    releaseCameraAsync();
                    isStarting = false;
                    return;
                }
                isRestart = false;
                new StringBuilder("startCamera isRestart = ").append(isRestart);
                isStarting = false;
            }

            // These helpers give the method references inside the anonymous Runnable a target,
            // because this there is the Runnable, not the popup.
            private void showError() {
                showCameraError();
            }

            private void hideAttachments() {
                chatFragmentRef.get().hideAttachments(true);
            }

            private void collapsePanel() {
                AttachmentCameraPopup.this.collapsePanel();
            }

        });
    }

    private void showCameraFailed() {
        setViewState(STATE_CAMERA_FAILED);
    }

    /**
     * Runs on the camera executor through releaseCameraAsync; isStopping keeps a second call from
     * overlapping.
     */
    private void stopCamera(boolean ignoreRestart) {
        if (isStopping) {
            return;
        }
        isStopping = true;
        // With ignoreRestart, nothing is released once the preview is running; otherwise the
        // release is turned into a restart.
        if (ignoreRestart) {
            if (previewStarted) {
                return;
            }
            isRestart = true;
        }

        // Release errors are reported and not thrown, so the restart and retry handling below
        // still runs.
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }

        // A restart starts the camera again only if startPending is set and the popup is showing;
        // without a restart the texture listener is detached so later texture callbacks no longer
        // reach this popup.
        if (isRestart) {
            if (startPending && isShowing())
                startCamera();
        } else {
            previewTexture.setSurfaceTextureListener(null);
        }
        isStopping = false;

        // Consumes the flag set by the first IOException; the popup is reopened on the UI thread
        // because it dismisses and shows windows.
        if (retryScheduled) {
            retryScheduled = false;
            getActivity().runOnUiThread(this::reopenPopup);
        }
    }

    private void reopenPopup() {
        // Dismiss first, so showAtLocation below starts again from a closed popup with fresh
        // listeners.
        dismiss();
        if (getActivity() == null || getActivity().isFinishing() || chatFragmentRef.get().chatFragment == null) {
            return;
        }

        DispatchKeyLinearLayout   parent  = chatFragmentRef.get().chatFragment.bottomPanel;
        ChatAttachmentsPresenter presenter = chatFragmentRef.get();
        // Vertical offset: before Android N it is the navigation bar height; from N on it is
        // status bar plus 0 when that height is 0, else navigation bar minus status bar, e.g. 126
        // - 63 = 63 px.
        int                                                            top_padding_navbar = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ? presenter.navigationBarHeight
                : ((presenter.navigationBarHeight == 0)
                ? (AppUtils.getStatusBarHeight(presenter.chatFragment.getContext()) + presenter.navigationBarHeight)
                : (presenter.navigationBarHeight - AppUtils.getStatusBarHeight(presenter.chatFragment.getContext())));
        showAtLocation(parent, Gravity.BOTTOM, 0, top_padding_navbar);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surfaceTexture = surface;

        // This is the point where the camera can start, since startCamera needs the stored
        // texture.
        if (startPending) {
            startCamera();
        }
        // Landscape mode rebuilds the overlay and control positions for a sideways layout, then
        // expands the panel.
        if (requestedLandscape) {
            // The overlay becomes a strip overlayWidth pixels wide, full height, on the end side.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(overlayWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            overlayLayout.setLayoutParams(lp);

            // Each control copies its current size into new params, gets its margins in dp
            // converted to pixels, and is anchored against make_photo or online_control_panel.
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(switchCameraButton.getLayoutParams());
            layoutParams.setMargins(AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(10, getActivity().getBaseContext()), AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(0, getActivity().getBaseContext()));
            lp = new RelativeLayout.LayoutParams(layoutParams);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_END, R.id.make_photo);
            switchCameraButton.setLayoutParams(lp);

            ViewGroup.MarginLayoutParams resizeButtonMargins = new ViewGroup.MarginLayoutParams(resizeButton.getLayoutParams());
            resizeButtonMargins.setMargins(AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(10, getActivity().getBaseContext()));
            lp = new RelativeLayout.LayoutParams(resizeButtonMargins);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_END, R.id.make_photo);
            resizeButton.setLayoutParams(lp);

            ViewGroup.MarginLayoutParams flashButtonMargins = new ViewGroup.MarginLayoutParams(flashButton.getLayoutParams());
            flashButtonMargins.setMargins(AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(10, getActivity().getBaseContext()), AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(0, getActivity().getBaseContext()));
            lp = new RelativeLayout.LayoutParams(flashButtonMargins);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_START, R.id.online_control_panel);
            flashButton.setLayoutParams(lp);

            // The hint spans the full screen width, centered, 20 dp from the top.
            ViewGroup.MarginLayoutParams hintTextMargins = new ViewGroup.MarginLayoutParams(hintText.getLayoutParams());
            hintTextMargins.setMargins(AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(20, getActivity().getBaseContext()), AppUtils.dpToPx(0, getActivity().getBaseContext()), AppUtils.dpToPx(0, getActivity().getBaseContext()));
            lp = new RelativeLayout.LayoutParams(hintTextMargins);
            lp.width = getActivity().getScreenResolution().width;
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            hintText.setLayoutParams(lp);

            landscapeLayoutApplied = true;
            resizeButton.setSelected(true);

            expandPanel();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells TextureView to release the SurfaceTexture; the camera is released
        // asynchronously so it stops drawing into it.
        releaseCameraAsync();
        return true;
    }

    /**
     * Size changes and frame updates need no action, because the preview size is fixed when the
     * camera starts.
     */
    @Override
    public void onSurfaceTextureSizeChanged
            (SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void setViewState(int state) {
        final ChatActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The error state is sticky: once set, later calls, including a switch back to preview,
        // change nothing.
        if (viewState == STATE_CAMERA_ERROR) {
            return;
        }
        viewState = state;

        // The common baseline (error hidden, hint shown, panel enabled) is reset first, and each
        // state below overrides only what it needs.
        errorLayout.setVisibility(View.GONE);
        errorDivider.setVisibility(View.GONE);
        hintLayout.setVisibility(View.VISIBLE);
        slidingPanel.setEnabled(true);
        if (state == STATE_PREVIEW) {
            overlayLayout.setVisibility(View.VISIBLE);
            shutterButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.selector_make_photo));
            switchCameraButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_foto_turn));
            shutterButton.setVisibility(View.VISIBLE);
            shutterButton.setOnTouchListener(shutterTouchListener);
            hintLayout.setVisibility(View.VISIBLE);
            resizeButton.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(View.VISIBLE);
            flashButton.setVisibility(View.VISIBLE);
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                    requestedLandscape) {
                // The hint height depends on the laid-out panel, so it is set in a post that runs
                // after layout.
                hintLayout.post(() -> adjustHintHeight());
            }
        } else
        if (state == STATE_NO_PERMISSION || state == STATE_CAMERA_ERROR) {
            overlayLayout.setVisibility(View.GONE);
            resizeButton.setVisibility(View.GONE);
            switchCameraButton.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);
            discardCapture(true);
            slidingPanel.setEnabled(false);
            hintLayout.setVisibility(View.GONE);
            if (state == STATE_NO_PERMISSION) {
                messageText.setText(R.string.permission_camera_text);
            }
            errorLayout.setVisibility(View.VISIBLE);
            errorDivider.setVisibility(View.VISIBLE);
        } else
        if (state == STATE_CAMERA_FAILED) {
            retryText.setVisibility(View.GONE);
            shutterButton.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
            resizeButton.setVisibility(View.GONE);
            switchCameraButton.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);
            discardCapture(true);
            slidingPanel.setEnabled(false);
            hintLayout.setVisibility(View.GONE);
            messageText.setText(R.string.camera_failed_stub_text);
            errorLayout.setVisibility(View.VISIBLE);
            errorDivider.setVisibility(View.GONE);
        }
    }

    private void adjustHintHeight() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hintLayout.getLayoutParams();
        // Example: a panel height of 300 px and a hintOffset of 40 give a hint layout 340 px tall.
        params.height = slidingPanel.getPanelHeight() + hintOffset;
        hintLayout.setLayoutParams(params);
        new StringBuilder("hintLayout.post(() -> { params.height = ").append(params.height);
    }

    @Override
    public final int getCameraId() {
        return cameraId;
    }

    @Override
    public final void setMode(String flashMode) {
        // The flash mode takes effect at once by reading, changing and writing back the
        // parameters, so an open camera is required.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }

    private void expandPanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Touch is disabled so the user cannot drag the expanded panel closed; an open fast-reply
        // popup is dismissed so it does not sit over the camera.
        slidingPanel.setTouchEnabled(false);
        if (this.chatFragmentRef != null && this.chatFragmentRef.get() != null) {
            ChatAttachmentsPresenter presenter = this.chatFragmentRef.get();
            if (presenter.fastReplyPopup != null && presenter.fastReplyPopup.isShowing()) {
                presenter.fastReplyPopup.dismiss();
            }
        }
    }

    public final void collapsePanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        collapseRequested = true;
    }


    private void discardCapture(boolean restartCamera) {
        // The overlay is made visible even when there is nothing to discard.
        overlayLayout.setVisibility(View.VISIBLE);
        // A visible previewContainer marks a captured photo waiting; otherwise there is no file to
        // delete or preview to restart.
        if (previewContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        // Deletes "<photoTimestamp>cp.jpg" from the image directory if both the directory and the
        // file exist.
        File photo = new File(MediaStorage.IMAGE_DIR);
        if (photo.exists()) {
            photo = new File(photo, photoTimestamp + "cp.jpg");
            if (photo.exists()) {
                photo.delete();
            }
        }
        previewContainer.setVisibility(View.GONE);
        // If the preview cannot be restarted, the error is only printed and the container stays
        // hidden.
        if (restartCamera) {
            try {
                camera.startPreview();
            } catch (Exception ex) {
                ex.printStackTrace();
                previewContainer.setVisibility(View.GONE);
            }
        }
        // Orientation tracking resumes after the capture is discarded.
        orientationListener.enable();
    }

    public final void showCameraError() {
        // Releases the camera on the calling thread before the error UI is shown.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        shutterButton.setVisibility(View.GONE);
        slidingPanel.setEnabled(false);
        // The message and retry texts are set before setViewState, because the STATE_CAMERA_ERROR
        // branch does not set them; retry asks the presenter to show the camera options.
        messageText.setText(CysavikApp.getInstance().getString(R.string.camera_failed_stub_text));
        retryText.setText(CysavikApp.getInstance().getString(R.string.camera_failed_stub_button));
        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatAttachmentsPresenter attachmentsPresenter = AttachmentCameraPopup.this.chatFragmentRef.get();
                if (attachmentsPresenter != null) {
                    attachmentsPresenter.showCameraOptions();
                }
            }
        });
        setViewState(STATE_CAMERA_ERROR);
    }

    private void rotateView(final View v, int cur, int desired) {
        // Rotates about the view's center from cur to desired degrees over 200 ms; fillAfter keeps
        // the view drawn at the final angle after the animation ends.
        RotateAnimation r = new RotateAnimation(cur, desired, v.getWidth() / 2, v.getHeight() / 2);
        new StringBuilder("oldDegrees=").append(cur).append(", new=").append(desired);
        r.setDuration(200);
        r.setRepeatCount(0);
        r.setFillAfter(true);
        r.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(r);
    }

    private void releaseCameraAsync() {
        // Queues stopCamera(false) on the same executor as startCamera, so a release requested
        // during a start runs after that start finishes.
        if (isStopping) {
            return;
        }
        CysavikApp.getInstance().executeOnSingleThread(() -> stopCamera(false));
    }

    // Rotates the camera controls; in portrait mode the resize button fades out when leaving 0 degrees
    private void rotateControls(int fromDegrees, int toDegrees) {
        // Example in landscape mode: a turn from 0 to -90 becomes -90 to -180; the resize button
        // rotates only in this mode.
        if (requestedLandscape) {
            fromDegrees -= 90;
            toDegrees -= 90;
            rotateView(resizeButton, fromDegrees, toDegrees);
        }
        rotateView(shutterButton, fromDegrees, toDegrees);
        // In portrait mode, any target angle other than 0 fades the resize button out over 200 ms
        // and sets it GONE when the fade ends.
        if (toDegrees != 0 && !requestedLandscape && resizeButton.getVisibility() != View.GONE) {
            final View resizeBtn = resizeButton;
            if (resizeBtn == resizeButton) {
                new StringBuilder("resizeBtn show false visibility ").append(resizeBtn.getVisibility());
            }
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    resizeBtn.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            fadeOut.setDuration(200L);
            resizeBtn.startAnimation(fadeOut);
        }
        rotateView(switchCameraButton, fromDegrees, toDegrees);
        rotateView(flashButton, fromDegrees, toDegrees);
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

    /**
     * Maps the raw sensor angle into buckets 0, 90, 180 and 270 and rotates the controls opposite
     * to the device, e.g. the 90 bucket turns them to -90.
     */
    final class CameraOrientationListener extends OrientationEventListener {

        /**
         * Must be set before the listener is enabled, since every callback dereferences it.
         */
        AttachmentCameraPopup owner;
        /**
         * Last bucket applied, one of 0, 90, 180 or 270; it starts at 0.
         */
        private int       lastOrientation;

        protected CameraOrientationListener() {
            super(null);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            new StringBuilder(" onOrientationChanged = ").append(orientation).append(" curOrientation ").append(lastOrientation);
            new StringBuilder(" isPortrait = ").append(owner.isPortrait);
            new StringBuilder(" isRequestedLandscape = ").append(owner.requestedLandscape);
            // In landscape mode the activity orientation is locked again on every sensor event.
            if (owner.requestedLandscape) {
                owner.orientationLocker.lockOrientation();
            }

            // Angles 46–134 map to 90, 136–224 to 180 and 226–314 to 270; exactly 45, 135, 225 and
            // 315 return below without change, and the rest, including -1 for a flat device, take
            // the upright branch.
            if (orientation >= 45 && orientation <= 315) {
                if (orientation > 45 && orientation < 135) {
                    owner.isPortrait = false;
                    if (lastOrientation != 90) {
                        owner.rotateControls(lastOrientation, -90);
                    }
                    lastOrientation = 90;
                    // Every non-upright bucket expands the panel if it is not already expanded.
                    if (owner.slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                        owner.expandPanel();
                    }
                    if (owner.requestedLandscape) {
                        if (!owner.hintHidden) {
                            owner.hintText.setVisibility(View.GONE);
                        }
                        // Computed from owner.orientationListener.lastOrientation; when that is
                        // this listener, 180 - 90 gives a label rotation of 90.
                        owner.rotatingLabel.setRotation(180 - owner.orientationListener.lastOrientation);
                    }
                    return;
                }
                if (orientation > 135 && orientation < 225) {
                    // Unlike the 90 and 270 buckets, the 180 bucket does nothing when it is
                    // already current.
                    if (lastOrientation == 180) {
                        return;
                    }
                    owner.isPortrait = true;
                    owner.rotateControls(lastOrientation, 180);
                    lastOrientation = 180;
                    if (owner.slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                        owner.expandPanel();
                    }
                    if (owner.requestedLandscape) {
                        owner.hintText.setVisibility(View.GONE);
                        owner.rotatingLabel.setRotation(270 - owner.orientationListener.lastOrientation);
                    }
                    return;
                }
                if (orientation > 225 && orientation < 315) {
                    owner.isPortrait = false;
                    if (lastOrientation != 270) {
                        owner.rotateControls(lastOrientation, 90);
                    }
                    lastOrientation = 270;
                    if (owner.slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                        owner.expandPanel();
                    }
                    // In landscape mode the 270 bucket shows the hint text and the 90 bucket hides
                    // it, in both cases only when hintHidden is false; 270 - 270 leaves the label
                    // at 0.
                    if (owner.requestedLandscape) {
                        if (!owner.hintHidden) {
                            owner.hintText.setVisibility(View.VISIBLE);
                        }
                        owner.rotatingLabel.setRotation(270 - owner.orientationListener.lastOrientation);
                    }
                }
                return;
            }

            // Outside landscape mode, returning upright collapses the panel and re-enables
            // dragging.
            if (lastOrientation != 0 && !owner.requestedLandscape && owner.slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                owner.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                owner.slidingPanel.setTouchEnabled(true);
            }
            owner.isPortrait = true;
            // Each bucket's control angle is turned back to 0: 270 had them at 90, 90 at -90, and
            // 180 at 180.
            if (lastOrientation == 270) {
                owner.rotateControls(90, 0);
            }
            if (lastOrientation == 90) {
                owner.rotateControls(-90, 0);
            }
            if (lastOrientation == 180) {
                owner.rotateControls(180, 0);
            }
            lastOrientation = 0;
            if (owner.requestedLandscape) {
                owner.hintText.setVisibility(View.GONE);
                // With lastOrientation just reset to 0, 270 - 0 turns the label to 270.
                owner.rotatingLabel.setRotation(270 - owner.orientationListener.lastOrientation);
            }
        }
    }
}
