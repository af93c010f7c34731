/*
 * Presenter contract for the AR screen on top of Presenter2 with ShowARCallbacks: tracking-flag
 * control, a plane check and a tracking reset.
 */
package com.cysavik.ar;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.cysavik.basemvp.Presenter2;

public interface ArView extends Presenter2<ShowARCallbacks, Void> {

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void setTrackingFlags(boolean hasFlag, boolean isReset);

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    boolean checkPlaneAt(boolean isPointCloud, int action);

    void resetTracking();
}
