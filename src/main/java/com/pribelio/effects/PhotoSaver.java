/*
 * Takes a Bitmap and, on subscription, writes it as a JPEG into the cache directory. It also makes
 * a small blurred thumbnail and emits both in one ThumbnailResult. Every call writes the same file
 * name, so the previous photo is overwritten.
 */
package com.pribelio.effects;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CacheDirHolder;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Scheduler;

import java.io.FileOutputStream;
import java.io.IOException;

public final class PhotoSaver extends BaseUseCase {

    private final String fileName = "photo.jpeg";
    private CacheDirHolder storage;

    public PhotoSaver(Scheduler subscribeScheduler, Scheduler observerOn, CacheDirHolder storage) {
        super(subscribeScheduler, observerOn);
        this.storage = storage;
    }

    @Override
    protected final Flowable buildObservable(Object p) {
        Bitmap bitmap = (Bitmap) p;
        // The parameter must be a Bitmap, otherwise the cast throws.
        return Flowable.create(emitter -> writeThumbnail(bitmap, emitter), BackpressureStrategy.BUFFER);

    }

    private void writeThumbnail(Bitmap source, FlowableEmitter emitter) throws Exception {
        ThumbnailResult result = new ThumbnailResult();
        FileOutputStream stream = null;
        try {
            // Center-crops the source to 100 by 100 before blurring.
            Bitmap thumb = ThumbnailUtils.extractThumbnail(source, 100, 100);
            result.thumbnail = AppUtils.blurBitmap(thumb, 10);
            stream = new FileOutputStream(storage.cacheDir + "/" + fileName);
            // The full-size source is written at quality 100. path stays null when compression
            // returns false or any earlier step throws.
            if (source.compress(Bitmap.CompressFormat.JPEG, 100, stream))
                result.path = storage.cacheDir + "/" + fileName;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Errors are only printed, so a result is always emitted, with null fields for any step
        // that failed.
        emitter.onNext(result);
        emitter.onComplete();
    }

    public static final class ThumbnailResult {
        public Bitmap thumbnail;
        public String path;
    }
}
