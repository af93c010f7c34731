/*
 * RecyclerView whose setVisibility passes VISIBLE and INVISIBLE through but drops GONE. The list
 * therefore keeps its place in layout and stays at whatever visibility it had when GONE was
 * requested.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class EmptyCorrectRecyclerView extends RecyclerView {
    public EmptyCorrectRecyclerView(Context context) {
        super(context);
    }

    public EmptyCorrectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyCorrectRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // requests to hide the list completely are ignored
    @Override public void setVisibility(final int visibility) {
        if (visibility == GONE) return;
        super.setVisibility(visibility);
    }

}
