/*
 * Makes a FrameLayout measure its height under the same constraint as its width, so an exact width
 * yields a square.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(@NonNull Context context) {
        super(context);
    }

    public SquareFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SquareFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing widthMeasureSpec twice makes the height follow the width's mode and size: an
        // EXACTLY 300px width gives 300×300. Under AT_MOST the height still comes from content,
        // capped at the width, so it need not match.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
