// Stand-in for Universal Image Loader's RoundedFadeInDisplayer (com.nostra13.universalimageloader.core.display), which the served 1.9.5 lacks: shows the image with rounded corners and fades it in.
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class RoundedFadeInDisplayer extends RoundedBitmapDisplayer {
    private final int durationMillis;
    private final float fromAlpha;

    public RoundedFadeInDisplayer(int cornerRadiusPixels, int durationMillis, float fromAlpha) {
        super(cornerRadiusPixels);
        this.durationMillis = durationMillis;
        this.fromAlpha = fromAlpha;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        super.display(bitmap, imageAware, loadedFrom);
        View view = imageAware.getWrappedView();
        // as the library's fade-in: an image from memory shows at once
        if (view != null && loadedFrom != LoadedFrom.MEMORY_CACHE) {
            AlphaAnimation fadeIn = new AlphaAnimation(fromAlpha, 1f);
            fadeIn.setDuration(durationMillis);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(fadeIn);
        }
    }
}
