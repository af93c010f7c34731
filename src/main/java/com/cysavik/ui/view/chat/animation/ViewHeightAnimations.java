/*
 * Copies each integer frame of a ValueAnimator into a view's layout height, so the view is laid
 * out again at every step of a height animation.
 */
package com.cysavik.ui.view.chat.animation;

import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public final class ViewHeightAnimations {
    static public final class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener{
        private final View view;

        public HeightUpdateListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // The cast needs an animator built with ofInt. A float animator would throw
            // ClassCastException here.
            layoutParams.height = (Integer) animation.getAnimatedValue();
            new StringBuilder().append("update rootView height=").append(layoutParams.height);
            view.setLayoutParams(layoutParams);
        }
    }
}
