/*
 * Syncs sticker packs and stickers from the server into the local cache databases, at most once a
 * minute across all instances unless forced. run checks connectivity and the shared timestamp,
 * compares each remote pack with the stored ones, and fetches stickers only for new or changed
 * packs. It stores those stickers in one batch, then starts the category and tag refreshes. An
 * ApiException is kept in apiError for the caller to read after run returns, and an event is
 * posted at the end of every run that gets past the throttle.
 */
package com.cysavik.asynctask;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Sticker;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.List;

public class StickerSyncTask implements Runnable {

    private static final String TAG = StickerSyncTask.class.getSimpleName();
    /**
     * Static, so the read and update of the last-sync timestamp happen as one step across every
     * instance and thread.
     */
    private static final Object lock = new Object();
    ApiException apiError;
    private boolean force;

    public StickerSyncTask() {
    }

    /**
     * The byte argument is not read; this constructor sets force, which bypasses both the
     * one-minute throttle and the per-pack change check.
     */
    public StickerSyncTask(byte dummy) {
        this.force = true;
    }

    @Override
    public void run() {
        final long n = System.currentTimeMillis();
        ApiResult.BooleanResult result = new ApiResult.BooleanResult();
        if (!AppUtils.isNetworkAvailableNow()) {
            result.resultType = ApiResultType.OTHER_ERROR;
            return;
        }
        // skip if the last sync was less than a minute ago, unless forced
        synchronized (lock) {
            long r = System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("dslvdf[py6234-fikd", 0l);
            // The timestamp is written before syncing, so even a failed sync blocks another
            // unforced one for a minute; Math.abs also blocks when the stored time is up to a
            // minute in the future. Example: a run 30000 ms after the last one is skipped, one
            // 90000 ms after proceeds.
            if (Math.abs(r) < 60000l && !force) {
                return;
            } else {
                TinyDbWrap.TinyDbHolder.getInstance().putLong("dslvdf[py6234-fikd", System.currentTimeMillis());
            }
        }
        try {
            List<StickerPack> localPacks = new ArrayList<>(CacheDatabase.getCallbacks().getStickerPackDao().loadAll());
            List<Sticker> stickersInPack = new ArrayList<>();
            List<StickerPack> remotePacks = ApiService.getInstance().getStickerGroups();
            for (StickerPack pack : remotePacks) {
                final long start = System.currentTimeMillis();
                int changed = 1;
                if (!localPacks.isEmpty()) {
                    // Matching relies on StickerPack equality. A pack missing locally keeps
                    // changed at 1, and a stored pack counts as unchanged only when both its
                    // update stamp and its sticker count equal the remote values.
                    int index = localPacks.indexOf(pack);
                    if (index >= 0) {
                        StickerPack local = localPacks.get(index);
                        changed = local.getUpdated() == pack.getUpdated() && local.getModelsCount() == pack.getStickers_count() ? 0 : 1;
                    }
                }
                if (changed != 0 || force) {
                    // A failure on one pack is reported and skipped, and its pack row is not
                    // written, so the other packs still sync.
                    try {
                        long id = pack.getId();
                        stickersInPack.addAll(ApiService.getInstance().getStickers(id, true));
                        CacheDatabase.getCallbacks().getStickerPackDao().insertOrReplace(pack);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CysavikApp.reportNonFatal(e);
                    }
                }
                new StringBuilder("sticker pack ").append(pack.getId()).append(" time ").append(System.currentTimeMillis() - start);
            }

            new StringBuilder("packs total count ").append(remotePacks.size());
            if (stickersInPack.size() > 0) {
                CacheDatabase2.getCallbacks().getStickerDao().insertOrReplaceInTx(stickersInPack);
            }

            long t = System.currentTimeMillis();
            // Both refreshes are subscribed with empty consumers, so their results and errors are
            // discarded here.
            ApiService.getInstance().getStickerCategoriesAsync().subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
            new StringBuilder("--------------------------------------------\nupdateCategories time ").append(System.currentTimeMillis() - t);
            t = System.currentTimeMillis();
            ApiService.getInstance().getStickerTagsAsync().subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
            new StringBuilder("--------------------------------------------\nupdateTags time ").append(System.currentTimeMillis() - t);

        } catch (ApiException apiException) {
            apiError = apiException;
            result.setException(apiException);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        EventBus.getDefault().post(new Event.ChatLeftEvent());

        new StringBuilder("stop timer ").append(System.currentTimeMillis() - n).append("\n--------------------------------------------");
    }

}
