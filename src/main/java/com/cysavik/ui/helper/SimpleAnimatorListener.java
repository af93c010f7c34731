package com.cysavik.ui.helper;

import android.animation.Animator;

/**
 * Animator listener whose callbacks do nothing, so a subclass overrides only the ones it needs.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
