/*
 * Lets chosen child views be dragged around a FrameLayout with a ViewDragHelper, keeping them
 * inside the layout's edges except for set overhangs. Touches are intercepted except up and
 * cancel, which cancel the drag. onTouchEvent shifts each event's coordinates before handing it to
 * the helper. The helper's callback captures only views added through addDraggable, copies the
 * dragged view's edges into the optional grid view, and tells the listener when a drag starts and
 * ends.
 */
package com.cysavik.ui.overlay.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import com.cysavik.cnsn.R;

import java.util.ArrayList;
import java.util.List;

public class DragFrameLayout extends FrameLayout {
    private static final String TAG = "DragFrameLayout";
    public ViewDragHelper dragHelper;
    /**
     * Views the helper may capture; filled only by addDraggable, with no check for duplicates.
     */
    public List<View> views;
    /**
     * Gets the dragged view's edges on each move; while null, nothing is drawn.
     */
    public OverlayGridView gridView;
    public View inversedShadow;
    /** Child views of the layout: the background behind the stickers and the spacer under the status bar. */
    public View backgroundView;
    public View topSpacer;
    private DragDropListener dragListener;
    /**
     * How far a dragged child may hang past the left and right edges (35 by default), the top edge
     * and the bottom edge (both 0 until set).
     */
    private int horizontalOffset;
    private int topOffset;
    private int bottomOffset;

    public DragFrameLayout(Context context) {
        super(context);
        setupDragHelper();
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDragHelper();
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDragHelper();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDragHelper();
    }

    private void setupDragHelper() {
        views = new ArrayList<>();
        horizontalOffset = 35;

        // A sensitivity of 1.0f keeps the helper's default touch slop.
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int act = ev.getActionMasked();
        // Always handle the case of the touch gesture being complete.
        if (act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_UP) {
            // Release the drag.
            dragHelper.cancel();
            // Returning false here does not take over the ending events.
            return false;
        }
        // Intercepting every other event sends the gesture to this layout's onTouchEvent, not to
        // the child under the finger.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shift the touch into this layout's coordinates, assuming it is centered on the screen
        int xCoord = Math.round(event.getX()) -
                (getResources().getDisplayMetrics().widthPixels - getWidth()) / 2;

        // The same shift on the vertical axis: a 1920 px tall screen and an 1800 px tall layout
        // subtract 60 from y.
        int yCoord = Math.round(event.getY()) -
                (getResources().getDisplayMetrics().heightPixels - getHeight()) / 2;

        new StringBuilder("onTouchEvent mDragHelper getHeight() ").append(getHeight()).append(" getWidth() ")
                .append(getWidth()).append(" onTouch x ").append(event.getX()).append(" y ").append(event.getY())
                .append(" xCoord ").append(xCoord).append(" yCoord ").append(yCoord);

        // The event is changed in place, so the helper sees the shifted coordinates.
        event.setLocation(xCoord, yCoord);
        dragHelper.processTouchEvent(event);
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onFinishInflate() {
        // The children can be looked up only once inflation is done; either field is null if its
        // id is not in the layout.
        super.onFinishInflate();
        backgroundView = findViewById(R.id.drag_background);
        topSpacer = findViewById(R.id.top_spacer);
    }

    public final void addDraggable(View view) {
        views.add(view);
    }

    /**
     * Replaces any earlier listener; null turns the drag notices off.
     */
    public void setDragFrameController(DragDropListener listener) {
        this.dragListener = listener;

    }

    public void setHorizontalOffset(int horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    public void setOverlayGridView(OverlayGridView gridView) {
        this.gridView = gridView;
    }

    public void setInversedShadow(View view) {
        this.inversedShadow = view;
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only registered views can be picked up; a touch on any other child starts no drag.
            return views.contains(child);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // The grid gets the child's current bounds: left 100 and width 200 give left 100 and
            // right 300.
            if (DragFrameLayout.this.gridView != null) {
                OverlayGridView grid = DragFrameLayout.this.gridView;
                grid.left = changedView.getLeft();
                grid.right = changedView.getLeft() + changedView.getWidth();
                grid.top = changedView.getTop();
                grid.bottom = changedView.getTop() + changedView.getHeight();
                // Asks the grid to redraw its lines at the new bounds.
                grid.invalidate();
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            boolean crossedRightBounds = false;
            // Width 1000, child 200, offset 35: a left of 900 gives 900 + 200 - 35 = 1065 > 1000,
            // so the child is held at 835, letting 35 px hang over the right edge.
            if (left + child.getWidth() - horizontalOffset > getWidth()) {
                crossedRightBounds = true;
            }

            if ((left > -horizontalOffset) && !crossedRightBounds) {
                return left;
            } else if (crossedRightBounds) {
                // The right limit is checked first, so a child wider than the layout plus both
                // overhangs is pinned by it.
                return getWidth() - child.getWidth() + horizontalOffset;
            } else {
                // Past the left limit the child is held with horizontalOffset pixels hanging off
                // the left edge, e.g. left -50 with offset 35 becomes -35.
                return -horizontalOffset;
            }
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            boolean crossedBottomBounds = false;
            // Same rule as horizontally, but with separate overhangs for the top and bottom edges;
            // with both at 0 the child stays fully inside.
            if (top + child.getHeight() - bottomOffset > getHeight()) {
                crossedBottomBounds = true;
            }

            if ((top > -topOffset) && !crossedBottomBounds) {
                return top;
            } else if (crossedBottomBounds) {
                return getHeight() - child.getHeight() + bottomOffset;
            } else {
                return -topOffset;
            }
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
            if (dragListener != null) {
                // true marks the start of a drag on this child.
                dragListener.onDragDrop(capturedChild, true);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            if (dragListener != null) {
                // false marks the drop.
                dragListener.onDragDrop(releasedChild, false);
            }
        }
    }

    /**
     * Told with true when a child is picked up and false when it is let go.
     */
    public interface DragDropListener {
        void onDragDrop(View view, boolean show);
    }
}
