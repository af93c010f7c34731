/*
 * Builds the view through the parent constructor, then clears the inherited isHeader flag once
 * that constructor has run.
 */
package com.cysavik.util;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerViewFooter extends RecyclerViewHeader{

    public RecyclerViewFooter(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.isHeader = false;
    }
}
