/*
 * Pulses this image's alpha from 1 down to 0.1 and back, two seconds each way, only while the view
 * is attached and visible. visibleFlag records the view's own setVisibility calls, and attached
 * follows the window. The attach, detach and visibility callbacks all go through setAnimation,
 * which creates the animator lazily and keeps it for reuse after a cancel.
 */
package com.cysavik.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class AuraView extends CustomImageView {
    private static final String TAG = "AuraView";

    private boolean visibleFlag = true;
    private boolean attached;
    private ObjectAnimator animator;


    public AuraView(Context context) {
        super(context);
    }

    public AuraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVisibility(int visibility) {
        // Tracks only this view's own setVisibility. Ancestor visibility arrives through
        // onVisibilityChanged.
        visibleFlag = visibility == VISIBLE;
        super.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        // Pulsing begins on attach only if the view is already visible.
        setAnimation(getVisibility() == VISIBLE);
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;

        // Cancelled before super runs, so the endless animation does not keep running after the
        // view leaves the window.
        setAnimation(false);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // isAttachedToWindow exists only from API 19; older versions rely on the flag kept by
            // the attach and detach callbacks.
            attached = isAttachedToWindow();
        }
        setAnimation(visibility == VISIBLE && attached);
    }

    public void setAnimation(boolean start) {
        if (start) {
            // Starting requires that this view was not hidden through its own setVisibility.
            if (!visibleFlag) return;

            if (getVisibility() != View.VISIBLE) {
                if (animator != null) animator.cancel();
                return;
            }

            // getNewAnimation already starts the animator, so right after creation the running
            // check below returns at once.
            if (animator == null) {
                animator = getNewAnimation();
            }

            if (isAnimatorRunning(animator)) {
                return;
            }

            animator.start();

        } else {
            if (isAnimatorRunning(animator)) {
                animator.cancel();
            }
        }
    }


    private static boolean isAnimatorRunning(ObjectAnimator animator) {
        return animator != null && animator.isRunning();
    }

    public ObjectAnimator getNewAnimation() {
        final ObjectAnimator animator;
        animator = ObjectAnimator.ofFloat(this, "Alpha", 1, 0.1f);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(2000);
        animator.start();
        return animator;
    }
}
