/*
 * Scrolls ellipsized text sideways after a one-second wait, so the part after the "last online"
 * prefix comes into view. onAttachedToWindow registers layoutListener and onDetachedFromWindow
 * removes it. On each layout pass with new text, the listener either schedules animateScroll and
 * unregisters itself, or resets margins and scroll to zero. When the animation ends, its scroll
 * offset is turned into a negative FrameLayout margin. setEndGravity sets the flag that stops the
 * scroll.
 */
package com.cysavik.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;
import com.cysavik.util.animation.AnimatorEndListener;

public class LastOnlineTextView extends HelveticaTextView {

  /**
   * Kept in a field so the same listener instance can be removed later; a new method reference
   * would not match it.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener = LastOnlineTextView.this::adjustEllipsis;
  /**
   * Hash of the last text handled, so repeated layout passes with unchanged text do nothing.
   */
  private int lastTextHash;
  /**
   * Set only through setEndGravity; while true, ellipsized text is reset instead of animated.
   */
  private boolean animationEnded;


  public LastOnlineTextView(Context context) {
    this(context, null);
  }

  public LastOnlineTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  public void setTextAppearance(int resid) {
    super.setTextAppearance(resid);
  }

  public LastOnlineTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setEllipsize(TextUtils.TruncateAt.END);
  }

  private void adjustEllipsis() {
    Layout l = getLayout();

    if (l != null) {
      if (lastTextHash != getText().hashCode()) {
        lastTextHash = getText().hashCode();
        int lines = l.getLineCount();
        new StringBuilder("lines ").append(lines).append(" isAnimEnd ").append(animationEnded).toString();
        // Only the last line is checked; an ellipsis count above zero there means the text was cut
        // off.
        if (lines > 0 && l.getEllipsisCount(lines - 1) > 0 && !animationEnded) {
          postDelayed(LastOnlineTextView.this::animateScroll, 1000);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Once removed, the listener stays off for this attachment, so later text changes are
            // not checked until the view is attached again.
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
          } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
          }
          return;
        }
        // Text that fits, or whose animation is disabled, has any earlier shift undone. This needs
        // a FrameLayout parent.
        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) getLayoutParams());
        layoutParams.rightMargin = 0;
        layoutParams.leftMargin = 0;
        setLayoutParams(layoutParams);
        setScrollX(0);
      }
    }
  }

  private void animateScroll() {
    int scrollx = getScrollX();
    new StringBuilder("scrollx ").append(scrollx).toString();
    final int margin = AppUtils.dpToPx(4, getContext());
    final Rect bounds = new Rect();
    Paint textPaint = getPaint();
    // Clearing the ellipsis lays out the full text so the hidden part can be scrolled in.
    setEllipsize(null);
    String last = getResources().getString(R.string.last_online);
    // The prefix may appear anywhere in the text, but bounds are measured from index 0 over the
    // prefix's length. If the prefix is absent, the bounds stay empty and the scroll is just the 4
    // dp margin.
    if (getText().toString().contains(last)) {
      textPaint.getTextBounds(getText().toString(), 0, last.length(), bounds);
    }
    // Example: a 120 px prefix and 8 px margin give a target of 128 in LTR. In RTL, starting from
    // scroll 0, the target is 0 - 120 - 8 = -128.
    int targetScroll = AppUtils.isRtlLocale() ? getScrollX() - bounds.width() - margin : bounds.width() + margin;

    ObjectAnimator animation = ObjectAnimator.ofInt(LastOnlineTextView.this, "scrollX", targetScroll);
    animation.setInterpolator(new LinearInterpolator());
    animation.setDuration(700);
    final int scrollAmount = targetScroll;
    animation.addListener(new AnimatorEndListener() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // The margin takes over the offset: LTR sets leftMargin to -targetScroll, RTL sets
        // rightMargin to minus the prefix width and margin. scrollX is not reset here.
        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) getLayoutParams());
        if (AppUtils.isRtlLocale()) {
          layoutParams.rightMargin = -bounds.width() - margin;
        } else {
          layoutParams.leftMargin = -scrollAmount;
        }
        setLayoutParams(layoutParams);
      }
    });
    animation.start();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }


  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    } else {
      getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }
  }

  /**
   * Takes effect on the next layout pass that sees a changed text.
   */
  public void setEndGravity(boolean isEnd) {
    animationEnded = isEnd;
  }
}
