// Stand-in for OverScroll-decor (me.everything): the RecyclerView adapter that tells the decorator where the list is.
package me.everything.android.ui.overscroll.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewOverScrollDecorAdapter {
    private final RecyclerView recyclerView;

    public RecyclerViewOverScrollDecorAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public View getView() {
        return recyclerView;
    }

    /** True when the list is scrolled to its top, so a further pull down over-scrolls. */
    public boolean isInAbsoluteStart() {
        return !recyclerView.canScrollVertically(-1);
    }

    /** True when the list is scrolled to its end, so a further pull up over-scrolls. */
    public boolean isInAbsoluteEnd() {
        return !recyclerView.canScrollVertically(1);
    }
}
