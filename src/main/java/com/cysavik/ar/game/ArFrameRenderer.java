/*
 * Contract for drawing one frame under a given transform matrix, reporting a boolean result.
 */
package com.cysavik.ar.game;

import com.badlogic.gdx.math.Matrix4;

public interface ArFrameRenderer {
    boolean render(Matrix4 transform, boolean withoutCamera);
}
