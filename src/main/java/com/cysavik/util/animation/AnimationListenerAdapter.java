/*
 * Supplies empty onAnimationStart and onAnimationRepeat, so a subclass only has to implement
 * onAnimationEnd.
 */
package com.cysavik.util.animation;

import android.view.animation.Animation;

abstract public class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
