// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview): an ImageView whose PhotoViewAttacher pinch zooms it.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PhotoViewAttacher getAttacher() {
        if (attacher == null) {
            attacher = new PhotoViewAttacher(this);
        }
        return attacher;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        getAttacher().setOnDoubleTapListener(listener);
    }

    public float getScale() {
        return getAttacher().getScale();
    }

    public void setScale(float scale) {
        getAttacher().setScale(scale);
    }
}
