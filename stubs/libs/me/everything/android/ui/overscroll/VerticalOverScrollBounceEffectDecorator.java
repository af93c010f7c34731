// Stand-in for OverScroll-decor (me.everything): a vertical bounce when the list is pulled past either end.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class VerticalOverScrollBounceEffectDecorator implements View.OnTouchListener {
    /** How much of the finger's travel past the end the view follows. */
    private static final float DRAG_RATIO = 1f / 3f;
    private static final long BOUNCE_BACK_MS = 300L;

    private final RecyclerViewOverScrollDecorAdapter adapter;
    private float lastY;
    private boolean tracking;
    private boolean overScrolling;

    public VerticalOverScrollBounceEffectDecorator(RecyclerViewOverScrollDecorAdapter adapter) {
        this.adapter = adapter;
        adapter.getView().setOnTouchListener(this);
        adapter.getView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                tracking = true;
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (!tracking) {
                    lastY = event.getY();
                    tracking = true;
                    return false;
                }
                float dy = event.getY() - lastY;
                lastY = event.getY();
                float translation = v.getTranslationY();
                boolean pullDown = dy > 0 && adapter.isInAbsoluteStart();
                boolean pullUp = dy < 0 && adapter.isInAbsoluteEnd();
                if (overScrolling || pullDown || pullUp) {
                    float next = translation + dy * DRAG_RATIO;
                    // Moving back through the rest position ends the over-scroll and hands the
                    // touch back to the list.
                    if (overScrolling && (translation > 0 && next <= 0 || translation < 0 && next >= 0)) {
                        v.setTranslationY(0);
                        overScrolling = false;
                        return false;
                    }
                    v.setTranslationY(next);
                    overScrolling = next != 0;
                    return overScrolling;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (overScrolling || v.getTranslationY() != 0) {
                    overScrolling = false;
                    v.animate().translationY(0).setDuration(BOUNCE_BACK_MS).start();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
