/*
 * Supplies an effect for capture or normal use, plus an enabled flag.
 */
package com.pribelio.data.model;

import com.cysavik.gl.overlay.OverlayDrawer;

public interface EffectSource {
    OverlayDrawer.Effect getEffect(boolean forCapture);
    boolean isEnabled();
}
