/*
 * An image button that cycles the camera flash mode through a FlashController and shows one of
 * three icons for the current FlashState. The state is saved as its ordinal in TinyDbWrap under
 * storeKey. setup, run from each constructor, loads the saved state and installs the click
 * handler. Each click then advances the state, sends the matching mode string to the controller
 * and saves the state. applyFlashMode greys the button out and forces OFF when the device has no
 * flash or the controller reports the front camera. Clicks do nothing without an available
 * controller.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppUtils;

public class FlashBtn extends CustomImageView {

    private Drawable onDrawable;
    private Drawable offDrawable;
    private Drawable autoDrawable;
    private boolean hasFlash;
    private FlashController flashController;
    private FlashState flashState;
    private boolean stayUpForever;
    /**
     * setup reads the saved state with this default key from inside the constructor, so a key
     * given later through setStoreKey applies only to later writes.
     */
    private String storeKey = "aiubksnldncowefvfgvs18";
    // same instance for posting and removing, so a pending refresh can be cancelled
    private final Runnable refreshRunnable = this::applyFlashMode;

    public FlashBtn(Context context) {
        super(context);
        // A button built in code always uses the default icons.
        this.onDrawable = context.getResources().getDrawable(R.drawable.foto_flash_on);
        this.offDrawable = context.getResources().getDrawable(R.drawable.foto_flash_off);
        this.autoDrawable = context.getResources().getDrawable(R.drawable.foto_flash_auto);
        setup();
    }

    public FlashBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlashBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styleable indices 2, 1 and 0 hold the on, off and auto icons. Any icon left unset in XML
        // falls back to the built-in drawable.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FlashBtn, 0, 0);
        try {
            this.onDrawable = a.getDrawable(2);
            if (this.onDrawable == null) {
                this.onDrawable = context.getResources().getDrawable(R.drawable.foto_flash_on);
            }
            this.offDrawable = a.getDrawable(1);
            if (this.offDrawable == null) {
                this.offDrawable = context.getResources().getDrawable(R.drawable.foto_flash_off);
            }
            this.autoDrawable = a.getDrawable(0);
            if (this.autoDrawable == null) {
                this.autoDrawable = context.getResources().getDrawable(R.drawable.foto_flash_auto);
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading a drawable throws.
            a.recycle();
        }

        setup();

    }

    /**
     * Puts the state back to OFF and refreshes before switching modes, so the next click starts
     * the cycle from off.
     */
    public void setStayUpForeverMode(boolean stayUpForeverMode) {
        setCurrentState(FlashState.OFF);
        this.stayUpForever = stayUpForeverMode;
    }

    private void setup() {
        this.hasFlash = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        TinyDbWrap db = TinyDbWrap.TinyDbHolder.getInstance();
        // With nothing saved the default index 0 maps to AUTO. An unknown index maps to ON through
        // FlashState.valueOf.
        int flashStateIndex = db.getInt(this.storeKey, 0);
        this.flashState = FlashState.valueOf(flashStateIndex);

        this.setOnClickListener(this::onFlashClick);
        // Runs at once. No controller is set yet, so only the device flash check can disable the
        // button here.
        refreshDelayed(0);
    }

    private void onFlashClick(View v) {
        new StringBuilder("onclick setFlashController exist ").append(flashController != null).append(" stayUpForever ").append(stayUpForever);
        // The click is ignored when there is no controller, when it is unavailable, or when its
        // camera id equals CAMERA_FACING_FRONT.
        if (flashController == null || !flashController.isAvailable() || flashController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return;
        }


        try {
            // Normal cycle is OFF → AUTO → ON → OFF. In stay-up-forever mode AUTO is skipped from
            // OFF, and ON is sent to the controller as "torch".
            switch (flashState) {
                case ON:
                    flashController.setMode("off");
                    flashState = FlashState.OFF;
                    break;
                case OFF:
                    if (stayUpForever) {
                        flashController.setMode("torch");
                        flashState = FlashState.ON;
                    } else {
                        flashController.setMode("auto");
                        flashState = FlashState.AUTO;
                    }
                    break;
                // An AUTO state reached before stay-up mode was turned on still moves to ON,
                // sending "torch" in that mode.
                case AUTO:
                    if (stayUpForever) {
                        flashController.setMode("torch");
                    } else {
                        flashController.setMode("on");
                    }
                    flashState = FlashState.ON;
                    break;
            }

            // The state field is assigned only after setMode returns, so if setMode throws, the
            // state, icon and saved value all stay as they were.
            updateIcon();

            TinyDbWrap db = TinyDbWrap.TinyDbHolder.getInstance();
            db.putInt(storeKey, this.flashState.ordinal());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFlashController(FlashController flG) {
        new StringBuilder("setFlashController ").append(flG != null && flG.isAvailable() ? flG.getCameraId() : " not exist").append(" stayUpForeverMode ").append(stayUpForever);
        this.flashController = flG;

        refreshDelayed(0);
    }

    /**
     * A delay of 0 runs the refresh on the calling thread. Any other value posts the shared
     * runnable, which cancelPendingRefresh can remove.
     */
    public final void refreshDelayed(long delay) {

        if (delay == 0) applyFlashMode();
        else postDelayed(refreshRunnable, delay);
    }

    private void applyFlashMode() {
        new StringBuilder("mFlashController exist ").append(flashController != null && flashController.isAvailable() ? flashController.getCameraId() : " not ");
        // Only INVISIBLE skips the checks. A GONE button still goes through them, and the icon is
        // refreshed in every case.
        if (getVisibility() == INVISIBLE) {
            //nothing
        } else if (!hasFlash ||
                (flashController != null && flashController.isAvailable() &&
                        flashController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            // The forced OFF is not saved, so the stored choice survives switching to the front
            // camera.
            this.flashState = FlashState.OFF;
            setImageDrawable(offDrawable);
            AppUtils.setViewEnabledAlphaOn(FlashBtn.this, false);
        } else {
            AppUtils.setViewEnabledAlphaOn(FlashBtn.this, true);
        }

        updateIcon();
    }

    private void updateIcon() {
        switch (flashState) {
            case ON:
                setImageDrawable(onDrawable);
                break;
            case OFF:
                setImageDrawable(offDrawable);
                break;
            case AUTO:
                setImageDrawable(autoDrawable);
                break;
        }
    }

    /**
     * Maps the state to a mode string. ON gives "on" even in stay-up mode, where the controller
     * was sent "torch".
     */
    public String getCurrentParams() {
        switch (flashState) {
            case ON:
                return "on";
            case OFF:
                return "off";
            case AUTO:
                return "auto";
        }
        return "auto";
    }

    /**
     * Returns an empty string when no available controller is set.
     */
    public String getCurrentCameraName() {
        if (flashController == null || !flashController.isAvailable()) return "";
        if (flashController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return "front";
        }
        return "back";
    }

    public void setCurrentState(FlashState flashState) {
        this.flashState = flashState;
        refreshDelayed(0);
    }

    /**
     * Saves OFF and sends "off" but does not redraw. The icon changes only on the next updateIcon
     * call, such as a refresh or a click.
     */
    public final void forceOff() {
        if (flashController == null || !flashController.isAvailable()) return;

        this.flashState = FlashState.OFF;
        flashController.setMode("off");
        TinyDbWrap db = TinyDbWrap.TinyDbHolder.getInstance();
        db.putInt(storeKey, this.flashState.ordinal());
    }

    public final void cancelPendingRefresh() {
        removeCallbacks(refreshRunnable);
    }

    public void setStoreKey(String storeKey) {
        this.storeKey = storeKey;
    }

    /**
     * Receives the mode strings "off", "on", "auto" and "torch" from this button.
     */
    public interface FlashController {
        void setMode(String flashMode);

        int getCameraId();

        boolean isAvailable();
    }

    /**
     * Declaration order gives ordinals AUTO=0, ON=1 and OFF=2, which match valueOf(int). A saved
     * ordinal therefore reads back as the same state, so reordering these constants would change
     * what saved values mean.
     */
    public enum FlashState {
        AUTO, ON, OFF;

        public static String toString(FlashState flashState) {
            switch (flashState) {
                case ON:
                    return "ON";
                case OFF:
                    return "OFF";
                case AUTO:
                    return "AUTO";
            }
            return "AUTO";

        }

        static FlashState valueOf(int flashState) {
            switch (flashState) {
                case 0:
                    return AUTO;
                case 1:
                    return ON;
                case 2:
                    return OFF;
            }
            // Any index outside 0–2 gives ON.
            return ON;
        }
    }
}
