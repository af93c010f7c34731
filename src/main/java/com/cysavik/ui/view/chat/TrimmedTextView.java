/*
 * TextView that hugs its text: after the normal measure it narrows the measured width to its
 * widest laid-out line plus compound padding, keeping the measured height. When both url and rtl
 * are set the width is left as measured. In both cases text alignment is set for the rtl
 * direction.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cysavik.util.AppUtils;

public class TrimmedTextView extends TextView {

    private boolean url;
    private boolean rtl;

    public TrimmedTextView(Context context) {
        super(context);
    }

    public TrimmedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrimmedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (url && rtl) {
            AppUtils.setTextAlignmentForDirection(this, rtl);
        } else {
            // shrink the measured width to the widest laid-out line
            Layout layout = getLayout();
            // Before the first layout getLayout() is null and the framework's measured width
            // stays.
            if (layout != null) {
                int lineCount = layout.getLineCount();
                float maxWidth = 0;
                for (int i = 0; i < lineCount; i++) {
                    if (layout.getLineWidth(i) > maxWidth) {
                        maxWidth = layout.getLineWidth(i);
                    }
                }
                // E.g. lines of 120.3 and 98 px with 8 px compound padding on each side:
                // ceil(120.3) = 121, plus 16, gives 137.
                int width = (int) Math.ceil(maxWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight();
                int height = getMeasuredHeight();
                setMeasuredDimension(width, height);

                new StringBuilder("isRTL = ").append(rtl).append(" width = ").append(width).append(" height = ")
                        .append(height);
            }

            AppUtils.setTextAlignmentForDirection(this, rtl);
        }
    }

    public void setRTL(boolean rtl) {
        this.rtl = rtl;
    }

    public void setUrl(boolean url) {
        this.url = url;
    }
}
