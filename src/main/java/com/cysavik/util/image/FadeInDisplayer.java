/*
 * Displays a bitmap loaded by Universal Image Loader and animates its view with a 300 ms zoom from
 * 130% down to full size about the view's centre. The effect is a ScaleAnimation, not an alpha
 * change. All three source flags are set true, so images from the network, the disc cache or the
 * memory cache all animate.
 */
package com.cysavik.util.image;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class FadeInDisplayer implements BitmapDisplayer {
	private final int durationMs;
	private final boolean animateFromNetwork;
	private final boolean animateFromDisc;
	private final boolean animateFromMemory;
	private float offset = 0;

    public FadeInDisplayer() {
        this.durationMs = 300;
        this.animateFromNetwork = true;
        this.animateFromDisc= true;
        this.animateFromMemory =true;
        offset = 0;
    }


    @Override
	public final void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		View view = imageAware.getWrappedView();
		// With no view there is nothing to animate, and the bitmap is not set either.
		if (view == null) return;
		// Clearing any running animation first keeps an earlier animation from playing over the
		// new bitmap.
		if (view.getAnimation() != null) view.clearAnimation();
		imageAware.setImageBitmap(bitmap);

		if ((animateFromNetwork && loadedFrom == LoadedFrom.NETWORK) ||
				(animateFromDisc && loadedFrom == LoadedFrom.DISC_CACHE) ||
				(animateFromMemory && loadedFrom == LoadedFrom.MEMORY_CACHE)) {
			View imageView = imageAware.getWrappedView();
			int durationMillis = durationMs;
			if (imageView == null) return;
			float scaleWidthFactor = 1.3f;
			float scaleHeightFactor = 1.3f;
			float pivotXValue = 0.5f;
			float pivotYValue = 0.5f;

			ScaleAnimation fadeImage = new ScaleAnimation(scaleWidthFactor, 1.0f, scaleHeightFactor, 1.0f, Animation.RELATIVE_TO_SELF, pivotXValue, Animation.RELATIVE_TO_SELF, pivotYValue);
			fadeImage.setDuration(durationMillis);
			fadeImage.setInterpolator(new DecelerateInterpolator());
			// Fill-after keeps the end state, scale 1.0, once the animation finishes.
			fadeImage.setFillAfter(true);
			imageView.startAnimation(fadeImage);
		}

	}
}
