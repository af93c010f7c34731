package com.cysavik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cysavik.util.AppUtils;

/**
 * A frame whose background is a blurred copy of a picture, shown behind a post's own content.
 * blur() scales the picture down, blurs it, sets it as the background and returns it, so a caller
 * can reuse the blurred picture elsewhere.
 */
public class BlurLayout extends FrameLayout {

    private static final int SCALE_DOWN = 8;
    private static final int BLUR_RADIUS = 4;

    public BlurLayout(Context context) {
        super(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Bitmap blur(Bitmap source) {
        if (source == null) {
            return null;
        }
        int width = Math.max(source.getWidth() / SCALE_DOWN, 1);
        int height = Math.max(source.getHeight() / SCALE_DOWN, 1);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap blurred = AppUtils.blurBitmap(small, BLUR_RADIUS);
        setBackground(new BitmapDrawable(getResources(), blurred));
        return blurred;
    }
}
