package com.cysavik.util.animation;

import android.animation.Animator;

/**
 * An animator listener for code that needs the start and the end of the animation.
 */
public abstract class AnimatorStateListener implements Animator.AnimatorListener {

    @Override
    public abstract void onAnimationStart(Animator animation);

    @Override
    public abstract void onAnimationEnd(Animator animation);

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
