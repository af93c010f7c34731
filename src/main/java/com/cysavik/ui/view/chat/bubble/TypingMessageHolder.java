/*
 * Holds a chat row's views (text, dots, avatars, name) along with the spans and animator that make
 * its text pulse in size. The animator runs AnimatedSizeSpan's value from 0 to 100 over 200 ms for
 * each start. On every frame it re-sets the shared text field into textView unless
 * updatesSuspended is true, so a change to text shows on the next frame. FixedSizeSpan holds text
 * at the size the animated span reaches at its peak.
 */
package com.cysavik.ui.view.chat.bubble;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.ui.view.chat.DotsTextView;
import com.cysavik.ui.view.chat.EllipsizingTextView;
import com.cysavik.util.AppFonts;

public final class TypingMessageHolder extends RecyclerView.ViewHolder {
    public final View typingView;
    public final EllipsizingTextView textView;
    public final DotsTextView dotsView;
    public final AvatarView myAvatar;
    public final AvatarView lifeAvatar;
    public final TextView nameView;

    public final AnimatedSizeSpan sizeSpan;
    public final FixedSizeSpan dotsSpan;
    public final ObjectAnimator animator;

    /**
     * Checked on every animation frame; while true the animator keeps running but textView is left
     * as it is.
     */
    public boolean updatesSuspended = false;
    public String messageId;
    public SpannableString text;

    public TypingMessageHolder(Context context, View v) {
        super(v);
        typingView = v.findViewById(R.id.typing);
        textView = v.findViewById(R.id.text);
        dotsView = v.findViewById(R.id.dots);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(textView);
        myAvatar = v.findViewById(R.id.myava);
        lifeAvatar = v.findViewById(R.id.view_life_msg_item_avatar);
        nameView = v.findViewById(R.id.name);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(nameView);

        sizeSpan = new AnimatedSizeSpan(context);
        dotsSpan = new FixedSizeSpan(context);
        // Animates through ANIMATED_SIZE, which writes the span's field directly.
        animator = ObjectAnimator.ofFloat(sizeSpan, ANIMATED_SIZE, 0, 100);
        animator.setEvaluator(new FloatEvaluator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!updatesSuspended) {
                    // Re-setting the text makes its spans draw and measure again with the new
                    // animatedValue.
                    textView.setSpannableString(text);
                }
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(200L);
        // Zero repeats: each start plays a single 200 ms pass.
        animator.setRepeatCount(0);
    }

    /**
     * Property used by ObjectAnimator; get and set read and write animatedValue directly, and the
     * string is only its name.
     */
    private static final Property<AnimatedSizeSpan, Float> ANIMATED_SIZE = new Property<AnimatedSizeSpan, Float>(Float.class, "ANIMATED_COLOR_SPAN_FLOAT_PROPERTY") {
        @Override
        public void set(AnimatedSizeSpan object, Float value) {
            object.animatedValue = value;
        }

        @Override
        public Float get(AnimatedSizeSpan object) {
            return object.animatedValue;
        }
    };

    public static final class FixedSizeSpan extends CharacterStyle implements UpdateAppearance {
        private final float scaledDensity;

        public FixedSizeSpan(Context context) {
            scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setStyle(Paint.Style.FILL);
            // 22.0240960 equals 182.8 / 8.3, the peak AnimatedSizeSpan reaches at animatedValue
            // 50, scaled by scaledDensity so it follows the user's font scale.
            tp.setTextSize(scaledDensity * 22.0240960f);
        }
    }

    public static final class AnimatedSizeSpan extends CharacterStyle implements UpdateAppearance {
        /**
         * Set by the animator in the range 0 to 100, with the peak at 50.
         */
        float animatedValue = 0;
        private final float density;

        public AnimatedSizeSpan(Context context) {
            density = context.getResources().getDisplayMetrics().scaledDensity;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setStyle(Paint.Style.FILL);
            float textSize;
            // Rises linearly, then falls: 0 gives 132.8 / 8.3 = 16.0, 50 gives 182.8 / 8.3 ≈
            // 22.02, just above 50 about 22.0, and 100 gives 132.6 / 8.3 ≈ 15.98.
            if (animatedValue <= 50) {
                textSize = ((animatedValue + 132.8f) / 8.3f);
            } else {
                textSize = -((animatedValue - 232.6f) / 8.3f);
            }
            // Scaling by scaledDensity makes the size behave like sp: 16.0 at a scaledDensity of 2
            // becomes 32 pixels.
            textSize = textSize * density;
            textPaint.setTextSize(textSize);
        }
    }
}
