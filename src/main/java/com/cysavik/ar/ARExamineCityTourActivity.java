/*
 * AR camera screen for a city tour pin. It starts with the AR content, the location, a pin id and
 * an initial AR state, then reacts to the arState values it is given. Each state shows or hides
 * the capture button and sets the description text. Once the model is placed, the record button is
 * set up to take photos, or videos on API 18 and above, and the results are shared through a
 * chooser. The media encoder listener hands the video encoder to the AR engine while recording,
 * and initArEngine reports the pin as played.
 */
package com.cysavik.ar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;
import com.cysavik.gl.timing.MediaEncoder;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.snapbutton.SnaapRecordBtn;
import com.cysavik.snapbutton.SnaapTouchRecordBtn;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;

import java.io.File;

import javax.inject.Inject;

import dagger.android.AndroidInjection;
import io.reactivex.Completable;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class ARExamineCityTourActivity extends ARActivity implements ShowARCallbacks {
    public static final String TAG = ARExamineCityTourActivity.class.getSimpleName();
    /**
     * Each capture step stops early when requestPermissions returns false for this set, always
     * with request code 112.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private static final String AR_CITY_TOUR_DISCOVER_LABEL = "fasdhfadsfhiasdf18";

    @Inject
    protected ArView presenter;
    /**
     * Set when a recording starts; onRecordStop reads it to log the clip length in whole seconds.
     */
    long recordStartTime;
    private TextView anotherClipText;
    private View snaapButton;
    private SnaapTouchRecordBtn recordButton;
    /**
     * Saved state kept from restoreState until onCreate passes it to readLocation in the loading
     * states and clears it.
     */
    private Bundle pendingBundle;
    /**
     * Zero means there is no pin left to report; initArEngine sets it back to zero after reporting
     * once.
     */
    private long pinId;
    private String discoverText;

    /**
     * Opens the city tour AR screen.
     *
     * @param activity      calling activity
     * @param chatAR        AR content to show
     * @param currentLatLng current location
     * @param progress      criteria for the initial AR state
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static void launch(@NonNull Activity activity, @NonNull ChatARObject chatAR, @NonNull LatLng currentLatLng, @NonNull Long pinId, int progress, String discoverText) {
        // Below API 16 the screen is not opened, and only an error toast is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle args = new Bundle();
            args.putParcelable("ar_content", chatAR);
            // progress chooses the start state: 30 gives the loading-and-placing state, while 50
            // or more gives the plain loading state.
            args.putString("ieriogjoiegj4i9hti0yh9mglfk", (progress < 50.f ? ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR : ARState.SHOWING_LOAD_AR_CITY_TOUR).name());
            args.putParcelable("sd8f9s87df98778fd14", currentLatLng);
            args.putLong("pin_id", pinId);
            args.putString(AR_CITY_TOUR_DISCOVER_LABEL, discoverText);
            Intent intent = new Intent(activity, ARExamineCityTourActivity.class);
            intent.putExtras(args);
            // The caller gets the result under request code 300; initArEngine may set result code
            // 54215 with the pin id.
            activity.startActivityForResult(intent, 300);
        } else {
            MessageHelper.showStringToastDefault(R.string.error);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate, as dagger.android requires for activities, so
        // injected fields are set before the base class runs.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        recordButton = (SnaapTouchRecordBtn) findViewById(R.id.record_btn);
        snaapButton = findViewById(R.id.snaap_btn);
        anotherClipText = (TextView) findViewById(R.id.another_clip_text);
        presenter.attachView(this);
        // Loading states restore the location from the saved state and drop the bundle, placing
        // and placed states go straight to initArEngine, and any other state does neither.
        switch (arState) {
            case SHOWING_LOAD_AR_CITY_TOUR:
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case SHOWING_3D_MARKER_CITY_TOUR:
                readLocation(pendingBundle);
                pendingBundle = null;
                break;
            case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case CYSAVIK_IS_AT_PLACE_CITY_TOUR:
                initArEngine();
                break;
        }
        GoogleAnalyticsTracker.sendScreenView("AR city tour message discover");
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, and both fall
        // back to the default title.
        if (TextUtils.isEmpty(discoverText)) {
            titleView.setText(R.string.arcitytour_camerascreen_discover);
        } else {
            titleView.setText(discoverText);
        }
        // Sets the idle capture label: the creating prompt on API 18 and above, the tap-to-photo
        // prompt below it.
        setCaptureEnabled(false);
    }

    @Override
    public final void restoreState(Intent intent, Bundle savedInstanceState) {
        super.restoreState(intent, savedInstanceState);
        // A missing extra reads as 0, which initArEngine treats as no pin to report.
        pinId = intent.getLongExtra("pin_id", 0);
        discoverText = intent.getStringExtra(AR_CITY_TOUR_DISCOVER_LABEL);
        pendingBundle = savedInstanceState;
    }

    @Override
    public final void onArStateVisibility(boolean isModelVisible) {
        switch (arState) {
            case SHOWING_3D_MARKER_CITY_TOUR:
                showMoisheHint(false);
                snaapButton.setVisibility(View.GONE);
                break;
            case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
                snaapButton.setVisibility(View.GONE);
                initArEngine();
                break;
            case CYSAVIK_IS_AT_PLACE_CITY_TOUR:
                snaapButton.setVisibility(View.VISIBLE);
                // A new listener is set each time this state is reported, replacing the earlier
                // one.
                recordButton.setRecordListener(new SnaapRecordBtn.RecordListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public final boolean canStartRecord() {
                        // Video needs API 18, so below it recording never starts, which matches
                        // the tap-to-photo label from setCaptureEnabled.
                        if (!scheduleReplyButton()) {
                            return false;
                        }
                        if (isPaused()) {
                            return false;
                        }
                        if (!permissionHelper.requestPermissions(REQUIRED_PERMISSIONS, 112, null)) {
                            return false;
                        }

                        presenter.checkPlaneAt(true, 0);
                        recordStartTime = System.currentTimeMillis();
                        return true;
                    }
                    @SuppressLint("NewApi")
                    @Override
                    public final void onRecordStop(boolean cancel) {
                        if (!scheduleReplyButton()) {
                            return;
                        }
                        if (!permissionHelper.requestPermissions(REQUIRED_PERMISSIONS, 112, null)) {
                            return;
                        }

                        progressView.setVisibility(View.VISIBLE);
                        presenter.setTrackingFlags(false, true);
                        // Clip length is truncated to whole seconds: started at 10000 ms and
                        // stopped at 13700 ms gives 3. The first AR model's name labels the event,
                        // so the AR object needs at least one model.
                        GoogleAnalyticsTracker.sendEvent("AR city tour", "Video taken", arObject.getAr_models().get(0).getNotSafeARModel().getName(), Long.valueOf((System.currentTimeMillis() - recordStartTime) / 1000));
                    }
                    @Override
                    public final void onTakePhoto() {
                        if (!permissionHelper.requestPermissions(REQUIRED_PERMISSIONS, 112, null)) {
                            return;
                        }
                        progressView.setVisibility(View.VISIBLE);
                        presenter.resetTracking();
                    }
                });
                GoogleAnalyticsTracker.sendEvent("AR city tour", "Cysavik placed", arObject.getAr_models().get(0).getNotSafeARModel().getName());
                initArEngine();
                break;
        }
        // Every state, including those not listed above, then updates the description text.
        onModelVisibilityChanged(isModelVisible);
    }

    @Override
    public final void onModelVisibilityChanged(boolean isModelVisible) {
        int resId = 0;
        switch (arState) {
            case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
                // While placing, the description changes only to warn of excessive motion;
                // otherwise it is left as it is.
                if (arSession.hasExcessiveMotion()) {
                    resId = R.string.ar_excessive_motion;
                } else {
                    return;
                }
                break;
            case SHOWING_3D_MARKER_CITY_TOUR:
                onModelTextChanged(isModelVisible);
                return;
            case CYSAVIK_IS_AT_PLACE_CITY_TOUR:
                // Once placed, the new-exhibit prompt shows while the model is out of view, and
                // the empty string replaces it while the model is in view.
                resId = isModelVisible ? R.string.empty : R.string.arcitytour_camerascreen_newexhibit;
                break;
            // Any other state leaves the description untouched.
            default:
                return;
        }
        setDescriptionRes(resId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        // The cached listener refers to this activity; clearing it means a later
        // getMediaEncoderListener call builds a new one.
        mediaEncoderListener = null;
    }

    /**
     * True on API 18 and above; it gates video recording in the record listener and chooses the
     * capture labels.
     */
    public static boolean scheduleReplyButton() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void finish() {
        super.finish();
    }

    //========================================================================================================
    //============================================= IMPLEMENTED METHODS ======================================
    //========================================================================================================
    private MediaEncoder.MediaEncoderListener mediaEncoderListener;

    @Override
    public MediaEncoder.MediaEncoderListener getMediaEncoderListener() {
        // Built on the first call and reused until onDestroy clears it.
        if (mediaEncoderListener == null)
            mediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
                @Override
                public final void onPrepared(MediaEncoder mt) {
                    // Only a video encoder is passed on, and nothing happens without an engine, so
                    // the engine holds the encoder only between onPrepared and onStopped.
                    if ((mt instanceof VideoEncoder) && (arEngine != null)) {
                        // pass the video encoder to the arEngine
                        arEngine.setGlListener((VideoEncoder) mt);
                    }
                }

                @Override
                public final void onStopped(MediaEncoder mt) {
                    if ((mt instanceof VideoEncoder) && (arEngine != null)) {
                        arEngine.setGlListener(null);
                    }
                }
            };
        return mediaEncoderListener;
    }

    @Override
    public Bitmap getEmptyBitmap() {
        // A new 1x1 ARGB_8888 bitmap, four bytes of pixels, is made on each call.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap getWaterMark() {
        // Decoded from resources on each call; nothing is cached.
        return BitmapFactory.decodeResource(getResources(), R.drawable.cysavik_watermark);
    }

    @Override
    public void setObtainBitmapTask(ObtainBitmapTask obtainBitmapTask) {
        if (arEngine != null) {
            // With no engine yet, the task is dropped.
            arEngine.pendingBitmap = obtainBitmapTask;
        }
    }

    @Override
    public final void onPhotoCaptured(String localFilePath) {
        String sentFrom = getResources().getString(R.string.sent_from_cysavik);
        // The share chooser opens 500 ms later on the main handler; the caption string is read
        // before posting.
        CysavikApp.getInstance().mainHandler.postDelayed(() -> sharePhoto(localFilePath, sentFrom), 500);
    }

    private void sharePhoto(@NonNull String localFilePath, String sentFrom) {
        File file = new File(localFilePath);
        // If the file is missing, nothing is shared and the progress view stays as it was.
        if (file.exists()) {
            startActivity(Intent.createChooser(AppUtils.createSendIntent("image/*", AppUtils.getUriForFileCompat(file), sentFrom, null), getString(R.string.virality_spread_7))); // we send the uri with the share target
            progressView.setVisibility(View.GONE);
            AppUtils.scanMediaFile(localFilePath);
            GoogleAnalyticsTracker.sendEvent("AR city tour", "Photo taken", arObject.getAr_models().get(0).getNotSafeARModel().getName());
        }
    }

    @Override
    public final void setCaptureEnabled(boolean isRecording) {
        int stringId = 0;
        // While recording, the label offers to stop, and otherwise it shows the creating prompt;
        // without video support it always asks for a tap.
        if (scheduleReplyButton()) {
            stringId = isRecording ? R.string.arcitytour_sharingscreen_stoprecording : R.string.arcitytour_camerascreen_creating;
        } else {
            stringId = R.string.tap_to_photo;
        }
        anotherClipText.setText(stringId);
    }

    @Override
    public final void onVideoRecorded(String videoLink) {
        AppUtils.shareVideo(this, videoLink);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public final void onCaptureStarted() {
        progressView.setVisibility(View.GONE);
    }

    private void initArEngine() {
        // Runs at most once per non-zero pin: the result carries the pin id, and the played mark
        // is sent through ApiService with a ProgressObserver. pinId is then zeroed, so later calls
        // from onCreate or onArStateVisibility do nothing.
        if (pinId != 0) {
            Intent intent = new Intent();
            intent.putExtra("pin_id", pinId);
            setResult(54215, intent);
            Completable completable = ApiService.getInstance().markPinPlayedAsync(pinId);
            ApiService.subscribeFlowable(completable.toFlowable(), new ProgressObserver());
            pinId = 0;
        }
    }
}
