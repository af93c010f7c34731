/*
 * Builds an animator that resizes a RecyclerView item from its current measured height to the
 * height its content needs after a fresh measure. The animator gets three listeners. The update
 * listener writes each frame's height into the item's layout params. A recyclable toggle pins the
 * holder so RecyclerView does not reuse it mid-animation. A reset listener puts back match_parent
 * width and wrap_content height once the animation ends. Callers must change the content before
 * calling createHeightAnimator, because the end height is measured at call time.
 */
package com.cysavik.ui.view.chat.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

final public class ItemHeightAnimator {
    @MainThread
    @NonNull
    static public Animator createHeightAnimator(final @NonNull RecyclerView.ViewHolder holder) {
        // The parent's width limits the measure pass. A holder with no parent has nothing to
        // measure against, so the method throws at once.
        final View rootView = (View) holder.itemView.getParent();
        if (rootView == null) {
            throw new IllegalStateException("Cannot animate the layout of a view that has no parent");
        }
        final int startHeight = holder.itemView.getMeasuredHeight();
        // AT_MOST with the parent width and an UNSPECIFIED height give the content's natural
        // height. For example, an item measured at 120 px that needs 200 px after its info rows
        // are revealed animates from 120 to 200.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(rootView.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        holder.itemView.measure(widthSpec, heightSpec);
        final int endHeight = holder.itemView.getMeasuredHeight();

        final View animatedView = holder.itemView;
        final ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.addUpdateListener(new ViewHeightAnimations.HeightUpdateListener(animatedView));
        animator.addListener(new RecyclableToggleListener(holder));
        animator.addListener(new LayoutResetListener(animatedView));
        return animator;
    }

    static public final class LayoutResetListener extends AnimatorListenerAdapter {
        private final View view;
        private final int targetHeight, targetWidth;

        public LayoutResetListener(View view) {
            this.view = view;

            // applied upon completion to reset the view's layout params to match_parent width and wrap_content height
            targetWidth = -1;
            targetHeight = -2;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = targetWidth;
            layoutParams.height = targetHeight;
            view.setLayoutParams(layoutParams);
        }
    }

    static public final class RecyclableToggleListener extends AnimatorListenerAdapter {
        private final RecyclerView.ViewHolder holder;
        /**
         * locked lets release run only once per start, even when both cancel and end fire.
         * setIsRecyclable calls are counted by RecyclerView, so an extra true would unbalance that
         * count.
         */
        private boolean locked;

        public RecyclableToggleListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            holder.setIsRecyclable(false);
            locked = true;
        }

        private void release() {
            if (locked) {
                locked = false;
                holder.setIsRecyclable(true);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            release();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            release();
        }
    }
}
