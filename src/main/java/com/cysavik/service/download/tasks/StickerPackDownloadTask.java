/*
 * Downloads every visible sticker of a pack that is not yet available, as one task with one
 * StickerSubTask per missing sticker, all sharing the pack's task id. The constructor always sets
 * showNotification, and after the sub-tasks are built it increments a stored pack-download counter
 * and sends its new value as an analytics event.
 */
package com.cysavik.service.download.tasks;

import android.net.Uri;

import com.cysavik.database1.StickerPack;
import com.cysavik.database1.StickerStruct;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerDao;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.FileUtils;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.ResultObserver;
import com.cysavik.util.sticker.StickerCache;
import com.cysavik.util.ids.StickerFrameCache;

import java.io.File;
import java.util.ArrayList;

public class StickerPackDownloadTask extends BaseDownloadTask<StickerPack> {

    public StickerPackDownloadTask(StickerPack item, ResultObserver<Integer> subscriber) {
        super(item, subscriber, NOTIFICATION_TYPE.TYPE_STICKER_PACK, true);
        // The counter starts from 0 when unset, so the first pack download sends 1; it rises on
        // every construction, even when no sticker needs downloading.
        int count = TinyDbWrap.TinyDbHolder.getInstance().getInt("f9a8s7df9a8s9fd87a9s8d7f9", 0) + 1;
        TinyDbWrap.TinyDbHolder.getInstance().putInt("f9a8s7df9a8s9fd87a9s8d7f9", count);
        GoogleAnalyticsTracker.sendEvent("Sticker store", "User downloaded sticker pack", String.valueOf(count));
    }

    @Override
    public final int computeId() {
        return item.hashCode();
    }

    @Override
    public final float getWeight() {
        // Lighter weight than the 1 used by the other task types.
        return 0.8f;
    }

    @Override
    public final ArrayList<BaseDownloadSubTask> createSubTasks() {
        ArrayList<BaseDownloadSubTask> subTasks = new ArrayList<>();
        // Only stickers whose Group equals the pack id and whose Visible flag is true are queried.
        ArrayList<Sticker> stickers = new ArrayList<>(CacheDatabase2.getCallbacks().getStickerDao()
                .queryBuilder()
                .where(StickerDao.Properties.Group.eq(item.getId()), StickerDao.Properties.Visible.eq(true))
                .list());
        for (Sticker sticker : stickers) {
            if (!isStickerExists(sticker)) {
                // Same archive path as a single-sticker download, so both produce the same file
                // for a given sticker.
                subTasks.add(new StickerDownloadTask.StickerSubTask(taskId, Uri.parse(sticker.getFile_url()), Uri.parse(new File(FileUtils.getStickersDir() + "/" + sticker.getNameWithoutPrefix() + ".zip").getPath()), sticker));
            }
        }
        return subTasks;
    }

    private boolean isStickerExists(Sticker sticker) {
        // Same presence test as StickerDownloadTask: cached by name, or an intact frame struct for
        // the server id.
        if (StickerCache.getByName(sticker.getNameWithoutPrefix()) != null) {
            return true;
        }
        return isNewStickerExists(sticker);
    }

    private boolean isNewStickerExists(Sticker sticker) {
        StickerStruct struct = StickerFrameCache.getInstance().getStruct(sticker.getServer_id());
        return struct != null && struct.isIntegrity();
    }
}
