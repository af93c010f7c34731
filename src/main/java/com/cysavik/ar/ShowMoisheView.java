/*
 * Variant of the received-message AR view that guides the user to a destination. Once the AR
 * session starts, it connects a location tracker that forwards each fix to gameController and each
 * remaining distance to onDistanceUpdate. With the legacy renderer, a change in the whole-number
 * distance redraws a balloon by rendering arTextInput to a bitmap for gameController. The
 * controller's distance listener then gets the value after that drawing, or at once. Drawing while
 * the host is paused is queued in pendingRunnables under the balloon type, and the tracker is
 * disconnected on detach.
 */
package com.cysavik.ar;

import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.exception.NonFatalException;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.activity.LocationTracker;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.LocationConfig;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class ShowMoisheView extends ShowARViewImpl {
    public ShowMoisheView(Context context) {
        super(context);
    }

    public ShowMoisheView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowMoisheView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Created in initViews; initArSession and onDetachedFromWindow both check it for null.
     */
    private LocationTracker locationDelegate;

    @Override
    protected final void initViews(Context context) {
        super.initViews(context);
        locationDelegate = new LocationTracker();
        GoogleAnalyticsTracker.sendScreenView("AR moishe message discover");
    }

    /**
     * Must be set through setDestination before initArSession, which reads its latitude and
     * longitude with no null check.
     */
    private LatLng destination;

    public void setDestination(LatLng dest) {
        destination = dest;
    }

    @Override
    protected final boolean initArSession() {
        //super.initArSession() returned false
        if (!super.initArSession()) return false;
        new StringBuilder(" Utils.getSoftKeysHeight() ").append(AppUtils.getNavBarHeight(getWindowManager()))
                .append(" mLocationDelegate exist ").append(locationDelegate != null);
        if (locationDelegate != null) {
            // Fixes go to onLocationUpdate and errors to handleLocationError; setTarget then
            // registers onDistanceUpdate for the distance left to destination.
            locationDelegate.connectWithMapper(getContext(), this::onLocationUpdate,
                    this::handleLocationError, new LocationConfig());
            locationDelegate.setTarget(destination.latitude, destination.longitude, this::onDistanceUpdate);
        }
        return true;
    }

    private void onLocationUpdate(Location location) throws Exception {
        gameController.onNewLocation(location);
    }

    @Override
    @Nullable
    protected LatLng getDestination() {
        return destination;
    }

    /**
     * Last whole distance shown in a balloon; -1 means none yet, so the first non-negative update
     * always redraws.
     */
    protected int distanceAway = -1;

    private void onDistanceUpdate(Float remainedDistance) throws Exception {
        // With the non-legacy renderer every distance update is dropped here, so the controller's
        // listener never receives one.
        if (!useLegacyRenderer) return;
        // intValue truncates the distance. For example, 12.3 and then 12.8 both give 12, so the
        // second balloon is skipped.
        int distance = remainedDistance.intValue();
        if (distanceAway != distance) {
            distanceAway = distance;
            new StringBuilder("mLocationDelegate mDistance = ").append(distanceAway);
            // When the distance changes, it reaches the controller through this callback. It runs
            // after the balloon is drawn, or at once in states that skip drawing.
            showBalloonText(getContext().getString(R.string.distance_away, distanceAway), Color.WHITE, 5,
                    () -> dispatchDistance(remainedDistance));
        } else {
            // The whole distance is unchanged, so there is no redraw and the raw float goes
            // straight to the controller.
            dispatchDistance(remainedDistance);
        }
    }

    /**
     * Forwards the distance without rounding. Any exception from the listener is swallowed, so it
     * does not reach the location callback that called this.
     */
    private void dispatchDistance(Float remainedDistance) {
        try {
            gameController.distanceListener().accept(remainedDistance);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected final void onArReady() {
        if (!CurrentUser.getCurrentUser().equals(user)) {
            showArUnavailable();
        }
        GoogleAnalyticsTracker.sendEvent("AR moishe message discover",
                "Cysavik placed");
    }

    /**
     * Before the parent handles the change, the hint balloon is shown in the marker-with-placing
     * state and cleared in the plain marker state. After it, state is read again, and reaching the
     * place arms the reply fade-in.
     */
    @Override
    protected final void onModelVisibilityChanged(boolean isMainModelVisible) {
        switch (state) {
            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
                setBalloonHintTextVisibility(true);
                break;
            case SHOWING_3D_MARKER_MOISHE_MESSAGE:
                setBalloonHintTextVisibility(false);
                break;
        }
        super.onModelVisibilityChanged(isMainModelVisible);
        switch (state) {
            case CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE:
                applyOrientation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (locationDelegate != null) {
            locationDelegate.disconnect(getContext());
        }
    }

    /**
     * Hiding passes empty text, which drawHintBitmap turns into a null bitmap for balloon 6.
     */
    public void setBalloonHintTextVisibility(boolean visible) {
        if (visible) {
            showBalloonText(getContext().getString(R.string.moishe_dicovergeoar_afraid), Color.BLACK, 6, null);
        } else {
            showBalloonText("", Color.BLACK, 6, null);
        }
    }

    /**
     * Only ApiException is handled. RESOLUTION_REQUIRED starts the resolution for result on the
     * host activity with request code 1, SETTINGS_CHANGE_UNAVAILABLE shows a long toast, and every
     * other error is ignored.
     */
    private void handleLocationError(Throwable e) {
        if (e instanceof ApiException) {
            final int statusCode = ((ApiException) e).getStatusCode();
            if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    ((ResolvableApiException) e).startResolutionForResult(getActivity(), 1);
                } catch (IntentSender.SendIntentException ignored) {
                }
            } else if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                Toast.makeText(getContext(), "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Placing and at-place states skip drawing and run the callback at once. Creation and
     * regular-message states report a non-fatal error and drop the callback. Every other state
     * lays out arTextInput and then captures it.
     */
    private void showBalloonText(String text, int textColor, int balloonType, @Nullable Runnable callback) {
        switch (state) {
            case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case CYSAVIK_IS_AT_PLACE_CITY_TOUR:
            case CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE:
                if (callback != null) callback.run();
                break;
            case CREATING_REGULAR_AR_MESSAGE:
            case SHOWING_RECEIVED_REGULAR_AR_MESSAGE:
            case CREATING_MOISHE_MESSAGE:
                CysavikApp.reportNonFatal(new NonFatalException("ar wrong state"));
                break;
            default:
                new StringBuilder("setMoishaText text ").append(text).append(" isPaused = ").append(isHostPaused());
                arTextInput.setTextColor(textColor);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) arTextInput.getLayoutParams();

                int paddingRight = 0;
                int paddingLeft = 0;

                // Balloon 6 gets no right margin and a left margin of -200 px, which shifts the
                // text view left; other balloons get 15 dp converted by dpToPx on both sides.
                if (balloonType != 6) {
                    paddingRight = AppUtils.dpToPx(15, getContext());
                    paddingLeft = AppUtils.dpToPx(15, getContext());
                } else {
                    paddingRight = 0;
                    paddingLeft = -200;
                }

                arTextInput.setSingleLine(false);
                params.setMargins(paddingLeft, 0, paddingRight, 0);
                arTextInput.setLayoutParams(params);
                arTextInput.setText(text);
                // post defers the capture to a later turn of the UI thread, so it does not render
                // the view in the middle of these text and layout changes.
                arTextInput.post(() -> drawHintBitmap(balloonType, text, textColor, callback));
                break;
        }
    }

    /**
     * While the host is paused, the request is stored in pendingRunnables under its balloon type.
     * When it runs later, it goes back through showHintText, so the state checks are made again.
     */
    private void drawHintBitmap(int balloonType, String text, int textColor, Runnable callback) {
        if (isHostPaused()) {
            pendingRunnables.put(balloonType, () -> showHintText(text, textColor, balloonType, callback));
        } else {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(text)) {
                arTextInput.setDrawingCacheEnabled(true);
                arTextInput.buildDrawingCache();
                bitmap = arTextInput.getDrawingCache();
                if (bitmap != null) {
                    // The copy keeps the image even after the drawing cache is turned off on the
                    // next lines.
                    bitmap = bitmap.copy(bitmap.getConfig(), false);
                }
                arTextInput.setDrawingCacheEnabled(false);
            }
            if (gameController != null) {
                // Balloon 5 is set directly and balloon 6 asynchronously. Any other type draws
                // nothing but still runs the callback.
                switch (balloonType) {
                    case 5:
                        gameController.setBitmapToHolder(text, bitmap, balloonType);
                        break;
                    case 6:
                        gameController.setBitmapHolderAsync(text, bitmap, balloonType);
                        break;
                }
            }
            if (callback != null) callback.run();
        }
    }

    /**
     * Re-entry point for queued paused requests; going back through showBalloonText applies the
     * current state and margins again.
     */
    private void showHintText(String text, int textColor, int balloonType, Runnable callback) {
        showBalloonText(text, textColor, balloonType, callback);
    }
}
