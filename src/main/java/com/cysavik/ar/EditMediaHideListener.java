/*
 * Listener for EditMediaFragment's fade-out: when the animation ends without a cancel, it closes
 * the fragment through ARActivity.superOnBackPressed and marks it hidden.
 */
package com.cysavik.ar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;

final class EditMediaHideListener extends AnimatorListenerAdapter {

    private final EditMediaFragment fragment;
    public boolean cancelled;

    EditMediaHideListener(final EditMediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationCancel(final Animator animation) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        // Android calls onAnimationEnd after onAnimationCancel too, so the flag set by a fadeIn
        // cancel stops the close; nothing happens once the fragment has no activity.
        if (cancelled) {
            return;
        }
        final Activity activity = fragment.getActivity();
        if (activity != null) {
            final ARActivity arActivity = (ARActivity) activity;
            arActivity.superOnBackPressed();
            fragment.hidden = true;
        }
    }
}
