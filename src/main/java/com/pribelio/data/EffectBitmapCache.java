/*
 * Keeps decoded bitmaps in memory and decodes them from files in one folder on external storage.
 * An LruCache evicts by byte size, and a concurrent map of keys marks decodes in progress so that
 * fetch tasks can wait for another thread's result.
 */
package com.pribelio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LruCache;

import com.cysavik.app.CysavikApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public final class EffectBitmapCache {
    public static final  String DIRECTORY   = Environment.getExternalStorageDirectory() + "/.sampleapp/effects/";
    private static final int    maxMemoryBytes = (int) Runtime.getRuntime().maxMemory();
    /**
     * One eighth of the heap limit in bytes; for example, a 256 MB limit gives a 32 MB cache.
     */
    private static final int    cacheSize    = maxMemoryBytes / 8;

    public LruCache<String, Bitmap> bitmaps;
    /**
     * Passed as inSampleSize; 1 decodes at full size, 2 halves each side.
     */
    int             sampleSize = 1;
    private File                  directory;
    ConcurrentHashMap<String, String> pending;

    public EffectBitmapCache() {
        new StringBuilder()
        .append(" MAX_MEMORY ")
        .append(maxMemoryBytes)
        .append(" CACHE_SIZE ")
        .append(cacheSize / 1024 / 1024)
        .append(" mb");
        bitmaps = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected final int sizeOf(String key, Bitmap value) {
                // Charges each entry its pixel byte count, so the LRU limit counts bytes, not
                // entries.
                return value.getByteCount();
            }
        };
        directory = new File(DIRECTORY);

        directory.mkdirs();
        pending = new ConcurrentHashMap<>();
    }

    /**
     * Treats the key as a file name under the effects folder. Any exception or out-of-memory error
     * yields null, and the stream is closed in every case.
     */
    final Bitmap decodeBitmap(String key, int sampleSize) {
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            File file = new File(directory, key);
            is = new FileInputStream(file);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
        }
        return null;
    }
}
