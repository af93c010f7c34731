/*
 * Hides the two frame sources of an animated sticker behind one interface for frame count, cache
 * key and decoding. The sources are an array of raw resource ids and a StickerStruct whose frames
 * are files on disk. Resource ids take precedence whenever both are set.
 */
package com.cysavik.util.ids;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cysavik.app.CysavikApp;
import com.cysavik.database1.StickerStruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Эта вспомогательная структура нужна чтобы можно было обобщить способ декодирования для кадров стикера, которые
 * могут быть встроенными ресурсами или файлами.
 */
public final class StickerFrames {
    /**
     * Hash of the struct name, added to each frame name value to form cache keys for file frames.
     */
    private int nameHash;

    public static StickerFrames create(int[] resourceIds, StickerStruct struct) {
        StickerFrames frames = new StickerFrames();
        frames.resourceIds = resourceIds;
        frames.struct = struct;
        if (frames.struct != null) {
            frames.nameHash = frames.struct.getName().hashCode();
        }
        return frames;
    }

    private StickerFrames() {
    }

    public int[] resourceIds;
    public StickerStruct struct;

    public boolean isEmpty() {
        return resourceIds == null && struct == null;
    }

    public int getFrameCount() {
        // With neither source set this throws NullPointerException; isEmpty() detects that case.
        return resourceIds != null ? resourceIds.length : struct.getListFrames().length;
    }

    public int getFrameId(int index) {
        return resourceIds != null ? resourceIds[index] : nameHash + struct.getFrameName(index);
    }

    public String getSourceName() {
        // Describes only the first frame, so an empty resource array throws here.
        return resourceIds != null ? String.valueOf(resourceIds[0]) : (struct.getName() + "_" + struct.getFrameName(0) + ".png");
    }

    public Bitmap decodeFrame(int index, int inSampleSize) {
        if (!isEmpty()) {
            InputStream is = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                // An index past the end of the active source leaves is null, and decodeStream is
                // called with it.
                if (resourceIds != null && resourceIds.length > index) {
                    int frameId = resourceIds[index];
                    is = CysavikApp.getInstance().getResources().openRawResource(frameId);
                } else if (struct != null && struct.getListFrames() != null &&
                        struct.getListFrames().length > index) {
                    is = new FileInputStream(new File(struct.getPathToFrame(index)));
                }
                // inSampleSize 1 decodes at full size; 2 would halve each side.
                return (BitmapFactory.decodeStream(is, null, options));
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // On running out of memory a collection is requested and null is returned, which
                // AnimatedStickerLoader treats as a skipped frame.
                System.gc();
            } finally {
                // The stream is closed on every path, including a decode failure.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        CysavikApp.reportNonFatal(e);
                    }

                }
            }
        }
        return null;
    }


}
