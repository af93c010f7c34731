/*
 * Bitmap processor that rescales any image so its longer side is exactly 400 px while keeping its
 * aspect ratio. It enlarges small images as well as shrinking large ones.
 */
package com.cysavik.util.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.cysavik.app.CysavikApp;

public final class ResizeProcessor implements BitmapProcessor {

    final ImageOptions imageOptions;

    public ResizeProcessor(ImageOptions imageOptions){
        this.imageOptions = imageOptions;
    }

    @Override
    public final Bitmap process(final Bitmap bitmap) {
        int targetHeight;
        int targetWidth;

        new StringBuilder("before preProcessor w = ").append(bitmap.getWidth()).append(" h = ").append(bitmap.getHeight());

        final float maxDimension = 400;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // Example: 1000x500 gives ratio 2.5 and a target of 400x200; 200x100 gives ratio 0.5 and
        // also 400x200; a square becomes 400x400.
        if (width > height) {
            final float ratio = width / maxDimension;
            targetWidth = (int) maxDimension;
            targetHeight = (int) (height / ratio);
        } else if (height > width) {
            final float ratio = height / maxDimension;
            targetHeight = (int) maxDimension;
            targetWidth = (int) (width / ratio);
        } else {
            targetWidth = (int) maxDimension;
            targetHeight = (int) maxDimension;
        }

        // A very thin image such as 1000x1 gives 1/2.5 = 0.4, which truncates to 0.
        // createScaledBitmap rejects a zero side, so the error is reported and that side is forced
        // to 400, giving 400x400.
        if (targetHeight <= 0) {
            CysavikApp.reportRuntimeError(new IllegalArgumentException("width and height must be > 0"));
            targetHeight = (int) maxDimension;
        }
        if (targetWidth <= 0) {
            CysavikApp.reportRuntimeError(new IllegalArgumentException("width and height must be > 0"));
            targetWidth = (int) maxDimension;
        }

        new StringBuilder("after preProcessor w = ").append(targetWidth).append(" h = ").append(targetHeight);

        // filter true applies bilinear filtering while scaling.
        return Bitmap.createScaledBitmap(bitmap, targetWidth,targetHeight, true);
    }
}
