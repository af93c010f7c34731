/*
 * Bitmap processor that scales an image down so that neither side exceeds maxSize, keeping its
 * aspect ratio; images already within the limit keep their size.
 */
package com.cysavik.util.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.cysavik.app.CysavikApp;
import com.cysavik.util.CustomRuntimeException;

public final class ShrinkProcessor implements BitmapProcessor {
	private final int maxSize;

	public ShrinkProcessor(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public final Bitmap process(Bitmap bitmap) {
		int targetHeight;
		int targetWidth;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

		// When both sides are within the limit, the bitmap goes through createScaledBitmap at its
		// own size rather than being scaled.
		if (maxSize >= bitmapWidth && maxSize >= bitmapHeight) return Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight,true);

		if (bitmapWidth > bitmapHeight) {
			// Example: maxSize 300 and a 900x600 image give ratio 3 and a target of 300x200.
			final float ratio = (float) bitmapWidth / (float) maxSize;
			targetWidth = maxSize;
			targetHeight = (int) ((float) bitmapHeight / ratio);
		} else if (bitmapHeight > bitmapWidth) {
			final float ratio = (float) bitmapHeight / (float) maxSize;
			targetHeight = maxSize;
			targetWidth = (int) ((float) bitmapWidth / ratio);
		} else {
			targetWidth = maxSize;
			targetHeight = maxSize;
		}
        // A target side can truncate to 0 (900x2 with maxSize 300 gives 0), which
        // createScaledBitmap rejects; the failure is reported and the unscaled bitmap is returned.
        try {
            return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        } catch (Exception e){
            CysavikApp.reportRuntimeError(new CustomRuntimeException("bitmap.getWidth() = " + bitmap.getWidth() + " bitmap.getHeight() = " + bitmap.getHeight() + " height = " + targetHeight +" width = " + targetWidth + " maxSize = " + maxSize, e));
            return bitmap;
        }
	}
}
