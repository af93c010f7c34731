/*
 * ViewPager whose swiping can be locked. While locked it neither handles nor intercepts touches,
 * and it reports that it cannot scroll horizontally.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {

  private boolean swipeLocked;

  public LockableViewPager(Context context) {
    super(context);
  }

  public LockableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public boolean getSwipeLocked() {
    return swipeLocked;
  }

  public void setSwipeLocked(boolean swipeLocked) {
    this.swipeLocked = swipeLocked;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // When locked, super is not reached, so the pager keeps its page and returns false.
    return !swipeLocked && super.onTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return !swipeLocked && super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean canScrollHorizontally(int direction) {
    // Returning false while locked lets parents or children treat the pager as unable to scroll in
    // either direction.
    return !swipeLocked && super.canScrollHorizontally(direction);
  }

}
