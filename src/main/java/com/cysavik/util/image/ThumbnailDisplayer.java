/*
 * Displayer that shows a blurred, reduced copy of a loaded image. It scales the bitmap to a tenth
 * of each side, for example 800x600 to 80x60. It then passes the result to AppUtils.blurBitmap
 * with the constructor's radius and sets that on the view, whatever the image's source.
 */
package com.cysavik.util.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.cysavik.util.AppUtils;

public final class ThumbnailDisplayer implements BitmapDisplayer {
	private final int roundRadius;

	public ThumbnailDisplayer(int roundRadius) {
		this.roundRadius = roundRadius;
	}

	@Override
	public final void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		Matrix matrix = new Matrix();
		float scaleWidthFactor = 0.1f;
		float scaleHeightFactor = 0.1f;
		matrix.setScale(scaleWidthFactor, scaleHeightFactor);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		bitmap = AppUtils.blurBitmap(bitmap, roundRadius);

		imageAware.setImageBitmap(bitmap);
	}
}
