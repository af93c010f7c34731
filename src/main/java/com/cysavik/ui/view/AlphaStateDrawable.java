/*
 * Wraps one drawable in a state list whose alpha follows the view state: full alpha while pressed
 * or selected, and half alpha otherwise. Both alpha levels come from integer resources. create
 * builds the wrapper and registers the source drawable under the empty state set.
 */
package com.cysavik.ui.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.cysavik.cnsn.R;

public final class AlphaStateDrawable extends StateListDrawable {

    private int fullAlpha;
    private int halfAlpha;

    private AlphaStateDrawable(Resources res) {
        fullAlpha = res.getInteger(R.integer.full_alpha);
        halfAlpha = res.getInteger(R.integer.half_alpha);
    }

    @NonNull
    public static Drawable create(Resources resources, @DrawableRes int resId) {
        StateListDrawable drawable = new AlphaStateDrawable(resources);

        final Drawable srcDrawable = resources.getDrawable(resId);

        // An empty state array matches every state in a StateListDrawable, so srcDrawable is drawn
        // in all states and only the alpha changes.
        drawable.addState(new int[0], srcDrawable);

        return drawable;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // The first pressed or selected entry wins; if neither appears, the loop falls through to
        // half alpha. Example: {state_enabled, state_pressed} gives fullAlpha.
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                setAlpha(fullAlpha);
                return super.onStateChange(states);
            } else if (state == android.R.attr.state_selected) {
                setAlpha(fullAlpha);
                return super.onStateChange(states);
            }
        }

        setAlpha(halfAlpha);
        return super.onStateChange(states);
    }

}
