package com.telrorix.presentation.main.tabs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal strip of tabs (any RecyclerView adapter's items). One tab is current: it is shown
 * selected and scrolled into view, and the listener hears of each selection, whether by a tap
 * (while the strip is enabled) or by selectTab / selectItem / setCurrentItem.
 */
public class BannerLayout extends RecyclerView {

    public interface OnItemStateChangedListener {
        void onItemSelected(int position);
    }

    /** Posted by the editor on resume to select the current tab again; created once. */
    public Runnable resumeTask;

    private OnItemStateChangedListener onItemStateChanged;
    private int currentPosition;

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        final GestureDetector tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (isEnabled() && tapDetector.onTouchEvent(e)) {
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        int position = rv.getChildAdapterPosition(child);
                        if (position != NO_POSITION) {
                            selectTab(position);
                        }
                    }
                }
                return false;
            }
        });
    }

    public void setOnItemStateChanged(OnItemStateChangedListener listener) {
        onItemStateChanged = listener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /** Makes the tab at position current and tells the listener (posted). */
    public void selectTab(int position) {
        Adapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        View old = getLayoutManager() == null ? null : getLayoutManager().findViewByPosition(currentPosition);
        if (old != null) {
            old.setSelected(false);
        }
        currentPosition = position;
        View now = getLayoutManager() == null ? null : getLayoutManager().findViewByPosition(position);
        if (now != null) {
            now.setSelected(true);
        }
        smoothScrollToPosition(position);
        // told once the strip has moved, after the caller's own set-up (the editor selects its
        // first tab before it has its panel ready)
        post(() -> {
            if (onItemStateChanged != null) {
                onItemStateChanged.onItemSelected(position);
            }
        });
    }

    public void selectItem(int position) {
        selectTab(position);
    }

    public void setCurrentItem(int position) {
        selectTab(position);
    }
}
