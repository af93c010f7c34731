package com.cysavik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts one scrolling view and lets it be dragged past its first or last position: the view
 * follows the finger at half the distance and springs back on release.
 */
public abstract class OverscrollContainer extends FrameLayout {

    public enum OverscrollDirection {
        Horizontal,
        Vertical
    }

    private final View overscrollView;
    private float downPosition;
    private boolean dragging;

    public OverscrollContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        overscrollView = createOverscrollView();
        addView(overscrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** True when the view shows its first position. */
    protected abstract boolean isReadyForPullStart();

    /** True when the view shows its last position. */
    protected abstract boolean isReadyForPullEnd();

    protected abstract OverscrollDirection getOverscrollDirection();

    protected abstract View createOverscrollView();

    public View getOverscrollView() {
        return overscrollView;
    }

    private float position(MotionEvent event) {
        return getOverscrollDirection() == OverscrollDirection.Horizontal ? event.getX() : event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = position(event);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = position(event) - downPosition;
                dragging = (delta > 0 && isReadyForPullStart()) || (delta < 0 && isReadyForPullEnd());
                return dragging;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        float offset = (position(event) - downPosition) / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (getOverscrollDirection() == OverscrollDirection.Horizontal) {
                    overscrollView.setTranslationX(offset);
                } else {
                    overscrollView.setTranslationY(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                overscrollView.animate().translationX(0f).translationY(0f).setDuration(200).start();
                return true;
            default:
                return true;
        }
    }
}
