/*
 * ImageView that reports drawing failures and recycled bitmaps through CysavikApp.reportNonFatal
 * instead of crashing. It also cancels any running animation when the view is detached.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.util.CustomRuntimeException;

public class CustomImageView extends ImageView {

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // Any draw exception, such as one caused by a recycled bitmap, is reported and that
            // frame is skipped.
            CysavikApp.reportNonFatal(e);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A recycled bitmap is swapped for the default avatar, while null passes through and
        // clears the image.
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
            CysavikApp.reportNonFatal(new CustomRuntimeException("set recycled bitmap"));
        }
        super.setImageBitmap(bitmap);
    }

    public int getOriginalSize() {
        // A drawable must be set first, because getDrawable returns null otherwise.
        return getDrawable().getIntrinsicWidth();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Animation anim = getAnimation();
        if (anim != null) {
            // The listener is cleared before cancel so that its end callback does not run for a
            // detached view.
            anim.setAnimationListener(null);
            anim.cancel();
        }
    }
}
