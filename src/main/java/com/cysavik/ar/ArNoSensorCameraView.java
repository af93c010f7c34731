/*
 * Camera view that always draws camera frames by passing drawFrames true, and answers false for
 * centre touch as its parent does, while still building the parent's rotation-vector tracker.
 */
package com.cysavik.ar;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
final class ArNoSensorCameraView extends ArCameraView {

    public ArNoSensorCameraView(@NonNull final Context context) {
        super(context, true);
    }

    @Override
    public final boolean isCenterTouchNeeded() {
        return false;
    }
}
