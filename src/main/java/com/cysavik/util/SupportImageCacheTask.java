/*
 * Loads an image through the shared Universal Image Loader and hands the write of the loaded
 * bitmap to the app's common pool.
 */
package com.cysavik.util;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Message;
import com.cysavik.pref.TinyDbWrap;

/**
 * Loads the image at the message's support url and, once loaded, saves it to the cache
 * when the stored flag allows it or when {@link #force} is set.
 */
final class SupportImageCacheTask implements Runnable {
    final Message message;
    final boolean force;

    SupportImageCacheTask(Message message) {
        this.message = message;
        force = true;
    }

    @Override
    public final void run() {
        try {
            final String url = message.getSupportUrl();
            // loadImage returns at once and the listener runs later; only onLoadingComplete is
            // overridden, so a failed or cancelled load saves nothing.
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public final void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                    // The save is queued on the app's common pool rather than done inside the
                    // loader callback.
                    CysavikApp.getInstance().executeOnCommonPool(new Runnable() {
                        @Override
                        public final void run() {
                            // Failures inside the pooled save, reading the stored flag included,
                            // are reported as non-fatal; errors in starting the load are caught by
                            // the outer handler.
                            try {
                                if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("iddqdiddqdiddqd", true) || force) {
                                    AppUtils.saveBitmapToCache(imageUri, loadedImage);
                                }
                            } catch (Exception e) {
                                CysavikApp.reportNonFatal(e);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }
}
