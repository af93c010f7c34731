/*
 * Downloads a single sticker archive unless the sticker is already available, and prepares it
 * after download. A sticker counts as present when StickerCache knows its name or
 * StickerFrameCache holds an intact struct for its server id. StickerSubTask, also used by the
 * pack task, unzips the archive into the stickers directory, adds a no-media marker, removes a
 * .DS_Store file and runs StickerUnzipper.process before marking itself COMPLETED.
 */
package com.cysavik.service.download.tasks;

import android.net.Uri;

import com.cysavik.database1.StickerStruct;
import com.cysavik.database2.Sticker;
import com.cysavik.service.download.FileUtils;
import com.cysavik.util.ResultObserver;
import com.cysavik.util.sticker.StickerCache;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.ids.StickerUnzipper;

import java.io.File;
import java.util.ArrayList;

public class StickerDownloadTask extends BaseDownloadTask<Sticker> {

    public StickerDownloadTask(Sticker item, ResultObserver<Integer> subscriber) {
        // Single stickers never set showNotification.
        super(item, subscriber, NOTIFICATION_TYPE.TYPE_STICKER, false);
    }

    @Override
    public final int computeId() {
        return item.hashCode();
    }

    @Override
    public final float getWeight() {
        return 1f;
    }

    @Override
    public final ArrayList<BaseDownloadSubTask> createSubTasks() {
        ArrayList<BaseDownloadSubTask> subTasks = new ArrayList<>();
            if (!isStickerExists(item)) {
                // The archive goes to <stickers dir>/<name without prefix>.zip; onComplete derives
                // the folder name from that file name.
                subTasks.add(new StickerSubTask(taskId, Uri.parse(item.getFile_url()), Uri.parse(new File(FileUtils.getStickersDir() + "/" + item.getNameWithoutPrefix() + ".zip").getPath()), item));
        }
        return subTasks;
    }

    private boolean isStickerExists(Sticker sticker) {
        if (StickerCache.getByName(sticker.getNameWithoutPrefix()) != null) {
            return true;
        }
        return isNewStickerExists(sticker);
    }

    private boolean isNewStickerExists(Sticker sticker) {
        StickerStruct struct = StickerFrameCache.getInstance().getStruct(sticker.getServer_id());
        // A struct that exists but fails its integrity check counts as missing, so the sticker is
        // downloaded again.
        return struct != null && struct.isIntegrity();
    }

    static final class StickerSubTask extends BaseDownloadSubTask<Sticker> {

        StickerSubTask(int taskId, Uri src, Uri dest, Sticker item) {
            super(taskId, src, dest, item);
        }

        @Override
        public final void onComplete() {
            try {
                File fromFile = new File(destUrl.getPath());
                File toDir = new File(FileUtils.getStickersDir());
                unzip(toDir, fromFile);
                // Drops the 4-character .zip suffix, e.g. smile.zip gives smile, the folder the
                // archive is expected to create.
                String name = destUrl.getLastPathSegment().substring(0, destUrl.getLastPathSegment().length() - 4);

                FileUtils.createNoMediaFile(FileUtils.getStickersDir() + "/" + name);
                File sdo = new File((FileUtils.getStickersDir() + "/" + name) + "/", ".DS_Store");
                // Removes a .DS_Store file left by the archive; delete just returns false when
                // none exists.
                sdo.delete();
                new StickerUnzipper();
                // Runs after unzip so the extracted files exist. Any failure marks the sub-task
                // ERROR instead of COMPLETED.
                StickerUnzipper.process(toDir, item);
                super.onComplete();
            } catch (Exception ignore) {
                ignore.printStackTrace();
                // onError is the base version, so the sub-task is marked ERROR without deleting
                // anything; unzip leaves the archive when it fails.
                onError(ignore);
            }
        }

    }
}
