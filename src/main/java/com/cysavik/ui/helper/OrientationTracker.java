/*
 * Turns raw sensor angles into 0, 90, 180 or 270 degrees and reports a new value only after it
 * stays steady for several readings.
 */
package com.cysavik.ui.helper;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public final class OrientationTracker extends OrientationEventListener {

    private int previousOrientation;
    private int currentOrientation;
    public int reportedOrientation;
    private int stableCount;
    private int stableThreshold = 5;

    public boolean locked;
    private OrientationListener listener;

    public OrientationTracker(Context context) {
        this(context, 5);
    }

    public OrientationTracker(Context context, int counter) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.stableThreshold = counter;
    }

    public interface OrientationListener {
        void OnOrientationChanged(int orientation);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
        enable();
    }

    public void clearListener() {
        listener = null;
        disable();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (locked) {
            return;
        }
        // Angles of exactly 45, 135, 225 or 315 match no inner branch, so the previous bucket is
        // kept; unknown orientation (-1) falls to 0.
        if ((orientation >= 45) && (orientation <= 315)) {
            if ((orientation > 45) && (orientation < 135)) {
                currentOrientation = 90;
            } else if ((orientation > 135) && (orientation < 225)) {
                currentOrientation = 180;
            } else if ((orientation > 225) && (orientation < 315)) {
                currentOrientation = 270;
            }
        } else {
            currentOrientation = 0;
        }


        // With a threshold of 5, the count starts at 0 on a change and must reach 6, which takes
        // seven equal readings in a row before a report.
        if (previousOrientation == currentOrientation) {
            stableCount++;
        } else {
            stableCount = 0;
        }
        previousOrientation = currentOrientation;

        // reportedOrientation starts at 0, so an initial steady 0 is never reported.
        if (reportedOrientation != currentOrientation && stableCount > stableThreshold) {
            reportedOrientation = currentOrientation;
            if (listener != null) {
                listener.OnOrientationChanged(currentOrientation);
            }
        }
    }
}
