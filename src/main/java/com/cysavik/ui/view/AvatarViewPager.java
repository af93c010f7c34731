/*
 * A ViewPager that passes every index it sets or reports through AppUtils.mirrorPosition with the
 * adapter's count. It also catches exceptions from the base touch handling, so a failing gesture
 * is dropped instead of crashing.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cysavik.util.AppUtils;

public class AvatarViewPager extends ViewPager {

    private InterceptTouchListener interceptListener;

    public AvatarViewPager(Context context) {
        super(context);
    }

    public AvatarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(wrapItemIndex(item), smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(wrapItemIndex(item));
    }

    @Override
    public int getCurrentItem() {
        return wrapItemIndex(super.getCurrentItem());
    }

    /**
     * Without an adapter every index becomes 0; otherwise the item and the adapter count go to
     * mirrorPosition.
     */
    private int wrapItemIndex(int item) {
        if (getAdapter() == null) return 0;
        return AppUtils.mirrorPosition(item, getAdapter().getCount());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An exception from the base class is printed and the event is reported as not handled.
        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        try {
            // On an exception the intercept returns false, so the child views keep receiving the
            // gesture.
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

   public void setOnInterceptTouchEvent(InterceptTouchListener interceptListener) {
        this.interceptListener = interceptListener;
    }

    public interface InterceptTouchListener {
    }

}
