// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview): the touch handler of a PhotoView; pinch zooms the image matrix between 1x and 3x.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private float scale = 1f;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = target / scale;
                scale = target;
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return scaleDetector.onTouchEvent(event);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float newScale) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
        suppMatrix.reset();
        suppMatrix.postScale(target, target, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
        scale = target;
        apply();
    }

    private void apply() {
        if (scale == 1f) {
            // Unzoomed: the view's own scale type places the image.
            suppMatrix.reset();
            if (imageView.getScaleType() == ImageView.ScaleType.MATRIX) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            return;
        }
        baseMatrix.set(imageView.getImageMatrix());
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        imageView.setImageMatrix(m);
    }
}
