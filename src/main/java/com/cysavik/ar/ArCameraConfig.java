/*
 * Fixed camera setup for the AR view: it reports compact and enlarged mode and a scale of 1, and
 * places the camera above and in front of the origin, looking at a point just above it.
 */
package com.cysavik.ar;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class ArCameraConfig extends ArCameraView {
    public ArCameraConfig(@NonNull Context context) {
        super(context, true);
    }

    @Override
    public final void updateCamera(com.badlogic.gdx.graphics.PerspectiveCamera camera) {
        camera.position.set(0f, 0.60f, 1.6f);
        camera.lookAt(0f, 0.30f, 0f);
        camera.near = 1f;
        camera.far = 30f;
        // update() must run after the fields change so the camera's matrices match the new
        // position, target and clip planes.
        camera.update();
    }

    @Override
    public final boolean isCompactMode() {
        return true;
    }

    @Override
    public final boolean isEnlargedMode() {
        return true;
    }

    @Override
    public final float getDefaultScale() {
        return 1f;
    }
}
