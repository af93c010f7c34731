/*
 * A TextView that bounces up and down through an endlessly reversing TranslateAnimation while
 * setJumping(true) is in effect. Starting and stopping are both posted to the view's queue and
 * check state again when they run. An optional ChatListAdapter.ItemState keeps the generated
 * offset in scrollOffset and the duration in height, so a rebound view jumps the same way. On
 * stop, the animation's start time is written to stateId.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.ui.adapter.chat.ChatListAdapter;
import com.cysavik.util.CustomRuntimeException;

/*
 * Text view with a repeating vertical jumping animation; offset and duration
 * can be kept in an animation entity so they survive rebinding.
 */
public class JumpingTextView extends TextView {

    private final static String TAG = JumpingTextView.class.getSimpleName();
    /**
     * Mirrors the last setVisibility value, starting from the visibility at construction time.
     * setJumping reads it to decide whether to post a start at all.
     */
    private boolean visible = getVisibility() == VISIBLE;
    private ChatListAdapter.ItemState animationEntity;


    public JumpingTextView(Context context) {
        super(context);
    }

    public JumpingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JumpingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int visibility) {
        this.visible = visibility == VISIBLE;
        super.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();


    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public void setJumping(boolean animationEntityAnimating) {

        if (animationEntityAnimating) {
            // A hidden view posts no start, and any animation already running is left alone.
            if (!visible) return;

            post(new Runnable() {

                @Override
                public void run() {

                    // Visibility can change between posting and running, so it is checked again
                    // and the animation is cleared if the view is no longer shown.
                    if (getVisibility() != VISIBLE) {
                        clearAnimation();
                        return;
                    }

                    // An animation already attached is reused, so calling setJumping(true) again
                    // does not build a new one.
                    Animation animation = getAnimation();
                    if (animation == null) {
                        int offset;
                        int duration;
                        if (animationEntity != null) {
                            // A height of 0 means nothing has been stored yet. Durations are at
                            // least 200, so a stored value is never 0.
                            if (animationEntity.height == 0) {
                                //first start: generate values and store them in the entity
                                offset = getAnimationHeight();
                                duration = getDuration();
                                animationEntity.scrollOffset = offset;
                                animationEntity.height = duration;
                            } else {
                                //reuse the values stored in the entity
                                offset = animationEntity.scrollOffset;
                                duration = animationEntity.height;
                            }
                        } else {
                            offset = getAnimationHeight();
                            duration = getDuration();
                        }

                        // Moves on Y from the offset to 0 and back forever. With an offset of -9,
                        // the text travels between 9px above its place and its place.
                        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, offset, 0f);
                        translateAnimation.setDuration(duration);
                        translateAnimation.setFillAfter(true);
                        translateAnimation.setInterpolator(new AccelerateInterpolator());
                        translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
                        translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
                        animation = translateAnimation;
                    }

                    // Started and not ended means the animation is already running, so it is not
                    // restarted.
                    boolean animationRunning = isAnimating(animation);
                    if (animationRunning) {
                        return;
                    }

                    startAnimation(animation);

                }
            });

        } else {
            // With no animation attached there is nothing to stop.
            final Animation pending = getAnimation();
            if (pending == null) return;

            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean animationRunning = isAnimating(pending);
                        if (animationRunning) {
                            new StringBuilder("new animation cancel animation.getStartTime() = ").append(pending.getStartTime())
                                    .append(" mAnimationEntity = ").append(animationEntity);
                            if (animationEntity != null) {
                                long animationId = pending.getStartTime();
                                // The start time is saved to the entity before clearing, so the
                                // stopped animation can be identified from the entity.
                                animationEntity.stateId = animationId;
                            }
                            clearAnimation();
                        }
                    } catch (Exception e) {
                        CysavikApp.reportRuntimeError(new CustomRuntimeException("stop animation crash", e));
                    }
                }
            });
        }

    }

    public static boolean isAnimating(Animation animation) {
        // True only after the animation has started and before it has ended.
        return !animation.hasEnded() && animation.hasStarted();
    }

    public int getAnimationHeight() {
        //random upward offset between 8 and 11 pixels
        return -((int) (Math.random() * 4)) - 8;
    }

    public int getDuration() {
        //random duration between 200 and 299 ms
        return ((int) (Math.random() * 100)) + 200;
    }

    public void setAnimationEntity(@NonNull ChatListAdapter.ItemState animationEntity) {
        this.animationEntity = animationEntity;
    }
}
