/*
 * A list of frames that can be switched on or off and carries two effects, one for capture and one
 * for normal drawing. The two effects are stored and set separately through a boolean switch. The
 * list starts enabled with both effects null.
 */
package com.pribelio.data.model;

import com.cysavik.gl.overlay.OverlayDrawer;

import java.util.ArrayList;

public class EffectFrame extends ArrayList<Frame> implements EffectSource {
    private boolean mEnabled = true;
    private OverlayDrawer.Effect mEffect;
    private OverlayDrawer.Effect mCaptureEffect;

    public EffectFrame() {}

    public EffectFrame(int i) {
        super(i);
    }

    @Override
    public OverlayDrawer.Effect getEffect(boolean forCapture) {
        return (forCapture) ? mCaptureEffect :  mEffect;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setEffect(boolean forCapture, OverlayDrawer.Effect effect) {
        if (forCapture) {
            mCaptureEffect = effect;
        }
        else {
            mEffect = effect;
        }
    }

    @Override
    public String toString() {
        return "EffectFrame {this = @" + Integer.toHexString(hashCode()) + ", size =" + size() + ", mEffect =" + mEffect + ", mEnabled =" + mEnabled
        + "; , mCaptureEffect =" + mCaptureEffect + "; }";
    }
}
