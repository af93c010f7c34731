/*
 * ViewPager that setLocked(true) stops from paging: while locked, both touch hooks return false
 * without calling ViewPager, so it neither intercepts nor handles touches. An
 * IllegalArgumentException thrown by ViewPager's touch handling is caught. In onTouchEvent it is
 * also logged and reported as non-fatal, and both hooks then return false.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cysavik.app.CysavikApp;

public class PhotoPager extends ViewPager {

    /**
     * Defaults to false, so the pager swipes until it is locked.
     */
    private boolean locked = false;

    public PhotoPager(Context context) {
        super(context);
    }

    public PhotoPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!locked) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                // treated as not intercepted
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!locked) {
            try {
                return super.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                CysavikApp.reportNonFatal(e);
            }
        }
        return false;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
