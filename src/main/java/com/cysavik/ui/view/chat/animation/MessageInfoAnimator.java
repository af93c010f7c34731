/*
 * Shows and hides the top and bottom info rows of chat message holders. It does this either at
 * once, by setting row height and alpha, or with animation, by resizing the whole item through
 * ItemHeightAnimator. The animated paths briefly give the rows their target height so the animator
 * measures the final item height. They then restore the starting height before the animation runs.
 * The holder's pressed flag blocks a second animation on the same holder while one is running.
 * PositionTracker remembers which adapter position has its bottom info shown, so choosing another
 * message collapses the one before.
 */
package com.cysavik.ui.view.chat.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.chat.bubble.MessageViewHolder;

final public class MessageInfoAnimator {
    static public final class PositionTracker<VH extends MessageViewHolder> {
        public int selectedPosition = RecyclerView.NO_POSITION;
        /**
         * The adapter position whose bottom info is currently expanded, or NO_POSITION when none
         * is.
         */
        public int position = RecyclerView.NO_POSITION;

        // Expands the info of the given holder, collapses the previously expanded one and returns its position
        public final int replacePosition(final @NonNull MessageViewHolder holder) {
            // Choosing the position already held changes nothing and returns that position.
            if (position != holder.getAdapterPosition()) {

                // The old position is kept and returned. For example, moving from position 3 to 7
                // expands the row at 7, collapses the row at 3 if its holder is laid out, and
                // returns 3.
                final int replacement = position;
                position = holder.getAdapterPosition();
                resetHolder(holder);

                try {

                    // findViewHolderForAdapterPosition returns null for a position that is off
                    // screen or NO_POSITION, so no collapse happens there. A holder without a
                    // parent throws here, and the catch swallows it.
                    final RecyclerView recyclerView = (RecyclerView) holder.itemView.getParent();
                    final MessageViewHolder childViewHolder = (MessageViewHolder) recyclerView.findViewHolderForAdapterPosition(replacement);

                    if (childViewHolder != null) {
                        collapseView(childViewHolder.bottomInfoLayout, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return replacement;

            } else {
                return position;
            }
        }
    }

    /**
     * Leaves the holder with its bottom row expanded and its top row collapsed, with alphas 1 and
     * 0. The cast needs a MessageViewHolder.
     */
    static public void resetHolder(final @NonNull RecyclerView.ViewHolder viewHolder) {
        final MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
        final View bottomInfoLayout = messageViewHolder.bottomInfoLayout;
        expandView(bottomInfoLayout, true);
        collapseView(messageViewHolder.topInfoLayout, true);
    }

    static void expandView(final View view, boolean setAlpha) {
        if (setAlpha) {
            view.setAlpha(1);
        }
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The expanded height comes from a dimension resource, not from measuring the row, so
        // every info row opens to the same fixed height.
        layoutParams.height = view.getContext().getResources().getDimensionPixelSize(R.dimen.message_info_layout_height);
        view.setLayoutParams(layoutParams);
    }

    static void collapseView(final View view, boolean setAlpha) {
        if (setAlpha) {
            view.setAlpha(0);
        }
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Zero height hides the row but keeps it in the layout, so expandView can open it again
        // just by changing the height.
        layoutParams.height = 0;
        view.setLayoutParams(layoutParams);
    }

    static public void animateShow(final @NonNull MessageViewHolder holder, final View topInfo, final View bottomInfo, boolean animate) {
        // Animates only when asked to, when no animation is running on this holder, and when
        // neither row has a view Animation attached. Otherwise both rows snap open at full alpha.
        if (animate && !holder.pressed && topInfo.getAnimation() == null && bottomInfo.getAnimation() == null) {
            holder.pressed = true;

            // The rows open only long enough for createHeightAnimator to measure the taller item.
            // They are then collapsed so the item starts growing from its current height.
            expandView(topInfo, false);
            expandView(bottomInfo, false);

            final Animator heightAnimator = ItemHeightAnimator.createHeightAnimator(holder);

            collapseView(topInfo, false);
            collapseView(bottomInfo, false);

            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // Once the item reaches full height, the rows get their real height at alpha 0
                    // and fade in over 150 ms. Each fade pins the holder through its own toggle
                    // listener.
                    expandView(topInfo, false);
                    expandView(bottomInfo, false);

                    topInfo.setAlpha(0);
                    bottomInfo.setAlpha(0);

                    final ObjectAnimator animator = ObjectAnimator.ofFloat(topInfo, View.ALPHA, 1);
                    animator.addListener(new ItemHeightAnimator.RecyclableToggleListener(holder));
                    animator.setDuration(150);
                    animator.start();

                    final ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomInfo, View.ALPHA, 1);
                    bottomAnimator.addListener(new ItemHeightAnimator.RecyclableToggleListener(holder));
                    bottomAnimator.setDuration(150);
                    bottomAnimator.start();

                    // Clearing the flag here, and not when the fades finish, lets a new toggle
                    // start while the fades are still running.
                    holder.pressed = false;
                }
            });

            heightAnimator.setDuration(150);
            heightAnimator.start();

        } else {
            expandView(topInfo, true);
            expandView(bottomInfo, true);
        }
    }

    static public void animateHide(final @NonNull MessageViewHolder holder, final View topInfo, final View bottomInfo, boolean animate) {
        if (animate && !holder.pressed && topInfo.getAnimation() == null && bottomInfo.getAnimation() == null) {
            holder.pressed = true;

            // Mirror of animateShow: the rows are collapsed for measuring the shorter item, then
            // reopened so the shrink starts from the item's full height.
            collapseView(topInfo, false);
            collapseView(bottomInfo, false);

            final Animator animator = ItemHeightAnimator.createHeightAnimator(holder);

            expandView(topInfo, false);
            expandView(bottomInfo, false);

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // At start the rows drop to zero height and alpha, and the item's animated
                    // height then closes the space they left.
                    collapseView(topInfo, true);
                    collapseView(bottomInfo, true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // pressed is cleared on both end and cancel, so an interrupted hide still
                    // allows later toggles.
                    holder.pressed = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    holder.pressed = false;
                }
            });

            final ObjectAnimator firstAnimation = ObjectAnimator.ofFloat(bottomInfo, View.ALPHA, 0);
            firstAnimation.addListener(new ItemHeightAnimator.RecyclableToggleListener(holder));
            firstAnimation.setDuration(0);

            final ObjectAnimator secondAnimation = ObjectAnimator.ofFloat(topInfo, View.ALPHA, 0);
            secondAnimation.addListener(new ItemHeightAnimator.RecyclableToggleListener(holder));
            secondAnimation.setDuration(0);

            secondAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animator.setDuration(150);
                    animator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animator.setDuration(150);
                    animator.start();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Only the height animator is started here, with a 150 ms duration.
            animator.setDuration(150);
            animator.start();

        } else {
            collapseView(topInfo, true);
            collapseView(bottomInfo, true);
        }
    }
}
