/*
 * Draws text on a circular colored background and ties the text size to the view's height.
 * setColor stores a color and applies it to an oval ShapeDrawable. That oval is created and
 * attached as the background on first use, and is only recolored after that. Each measure pass
 * resets the text size from the measured height.
 */
package com.cysavik.ui.view.avatar;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.cysavik.ui.view.HelveticaTextView;

public class AvatarTextView extends HelveticaTextView {

    public static final String TAG = "AvatarTextView";
    /**
     * Package-visible so AvatarView can set it to null after swapping in a resource background;
     * the next applyBackground then builds and attaches a new oval rather than recoloring the
     * detached one.
     */
    ShapeDrawable drawable;
    private Integer color;

    public AvatarTextView(Context context) {
        super(context);
        initBackground();
    }

    public AvatarTextView(Context context, AttributeSet attr) {
        super(context, attr);
        initBackground();
    }

    private void initBackground() {
        // color has no value yet when the constructors call this, so a new view gets no oval until
        // setColor runs.
        if (color == null) {
            return;
        }
        applyBackground();
    }

    private void applyBackground() {
        boolean created = drawable == null;
        if (created) {
            drawable = new ShapeDrawable(new OvalShape());
        }
        drawable.getPaint().setColor(color);
        if (created) {
            // setBackground exists from API 16; older releases take the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(drawable);
            } else {
                setBackgroundDrawable(drawable);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Text size is updated in onMeasure instead.
    }

    private void setUpdateTextSize(int height) {
        if (height <= 0) {
            return;
        }
        // Example: a measured height of 100 px with 10 px top and bottom padding leaves 80, giving
        // 32 px text; a height of zero or less leaves the size unchanged.
        final double available = height - getPaddingTop() - getPaddingBottom();
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (available * 0.4F));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredHeight = getMeasuredHeight();
        new StringBuilder("onMeasure getMeasuredHeight = ").append(getMeasuredHeight()).append(" heightMeasureSpec = ")
            .append(heightMeasureSpec).append(" getHeight() = ").append(getHeight());
        setUpdateTextSize(measuredHeight);
    }

    public void setColor(@ColorInt Integer color) {
        this.color = color;
        applyBackground();
    }

}
