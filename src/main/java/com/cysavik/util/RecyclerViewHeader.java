package com.cysavik.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A view placed at the top of a list (or, as a footer, at its bottom).
 */
public class RecyclerViewHeader extends RelativeLayout {
    /** True for a header, false for a footer. */
    protected boolean isHeader = true;

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isHeader() {
        return isHeader;
    }

    /** The header that the activity's layout holds under the id "header". */
    public static RecyclerViewHeader from(Activity activity) {
        return (RecyclerViewHeader) activity.findViewById(com.cysavik.cnsn.R.id.header);
    }
}
