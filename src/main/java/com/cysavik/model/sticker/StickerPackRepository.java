/*
 * Loads sticker packs and stickers by combining the remote API with local greenDAO-style caches.
 * getStickerPacks fetches packs from the server and, for each pack, refills the local sticker
 * table when the local count looks wrong. loadAllPacks reads packs from the local cache only, and
 * refreshes the cache for downloaded packs that are outdated. loadStickers first emits the cached
 * stickers of a pack, then emits the server list, so a subscriber may receive two lists.
 */
package com.cysavik.model.sticker;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerDao;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.reactivestreams.Publisher;

public final class StickerPackRepository {

    /**
     * Work runs on the app's common pool and results arrive on the main thread; an API or count
     * failure fails the whole Single.
     */
    public final Single<List<StickerPack>> getStickerPacks() {
        return Flowable.fromCallable(() -> fetchPacksFromApi())
                .flatMap((Function) (Function<List, Publisher>) Flowable::fromIterable)
                .map(pack -> syncPackIntegrity((StickerPack) pack))
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool));
    }

    private static List fetchPacksFromApi() throws Exception {
        return ApiService.getInstance().getStickerGroups();
    }

    // reloads the pack's stickers from the server when the local visible count is empty or differs from the pack's count
    private StickerPack syncPackIntegrity(StickerPack pack) throws Exception {
        // Counts only visible stickers in this pack's group, which is the same filter emitStickers
        // uses for its cached emission.
        long stickersCount = CacheDatabase2.getCallbacks()
                .getStickerDao()
                .queryBuilder()
                .where(StickerDao.Properties.Group.eq(pack.getId()),
                        StickerDao.Properties.Visible.eq(true)).count();

        // A local count of zero always triggers a refetch; otherwise a mismatch does, e.g. the
        // pack reports 12 and the cache holds 10.
        if (stickersCount == 0 || pack.getStickers_count() != stickersCount) {
            try {
                List<Sticker> stickers = fetchStickersFromApi(pack.getId());
                CacheDatabase2.getCallbacks().getStickerDao().insertOrReplaceInTx(stickers);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        pack.isIntegrity();
        new StringBuilder("pack name: ").append(pack.getName()).append(" isIntegrity ").append(pack.isDownloaded());
        return pack;
    }


    /**
     * Synchronous and blocking on the caller's thread; it reads every pack from the local database
     * and never contacts getStickerPacks' API path.
     */
    public static ArrayList<StickerPack> loadAllPacks() {
        ArrayList<StickerPack> stickerPacks = new ArrayList<>(com.cysavik.cache.CacheDatabase.getCallbacks().getStickerPackDao().loadAll());
        for (StickerPack stickerPack : stickerPacks) {
            stickerPack.isIntegrityWeak();
            if (stickerPack.isDownloaded()) {
                if (com.cysavik.util.ids.StickerPackCache.CacheManager.getInstance().isPackOutdated(stickerPack)) {
                    com.cysavik.util.ids.StickerPackCache.CacheManager.getInstance().cachePack(stickerPack);
                }
            }
        }
        return stickerPacks;
    }


    // returns flowable which could emit data more than once
    public final Flowable<List<Sticker>> loadStickers(final StickerPack pack) {
        // BUFFER keeps the cached list and the server list queued if the subscriber is slower than
        // the two emissions.
        return Flowable.create(emitter -> emitStickers(pack, emitter), BackpressureStrategy.BUFFER);
    }

    private void emitStickers(StickerPack pack, FlowableEmitter<List<Sticker>> emitter) throws Exception { // тут уже может быть загрузка с сервера
        long selectedGroupId = pack.getId();
        List<Sticker> firstItem = new ArrayList<>(CacheDatabase2.getCallbacks().getStickerDao().queryBuilder()
                .where(StickerDao.Properties.Group.eq(selectedGroupId), StickerDao.Properties.Visible.eq(true))
                .list());
        // sort items by server id
        Collections.sort(firstItem, StickerPackRepository::compareByServerId);
        // The cached list is emitted even when it is empty.
        emitter.onNext(firstItem);

        List<Sticker> secondItem = null;

        try {
            secondItem = fetchStickersFromApi(pack.getId());
            if (secondItem != null && !(secondItem.isEmpty())) {
                // The server list is written only when its size differs from the cache, so equal
                // sizes with different contents are not rewritten.
                if (firstItem.size() != secondItem.size()) {
                    CacheDatabase2.getCallbacks().getStickerDao().insertOrReplaceInTx(secondItem);
                }

                Collections.sort(secondItem, new Comparator<Sticker>() {
                    @Override
                    public int compare(Sticker lhs, Sticker rhs) {
                        return lhs.getServer_id().compareTo(rhs.getServer_id());
                    }
                });
                // The server list is skipped once the subscriber has cancelled.
                if (!emitter.isCancelled())
                    emitter.onNext(secondItem);
            }
        } catch (Exception e) {
            // The error reaches the subscriber only when the cached list was empty; otherwise the
            // cached list already emitted stands and the stream just completes.
            if ((firstItem.isEmpty() && (secondItem == null || secondItem.isEmpty())) && !emitter.isCancelled()) {
                emitter.onError(e);
            }
        }
        emitter.onComplete();
    }

    /**
     * Sorts by server id ascending, the same order applied to the server list, so both emissions
     * line up.
     */
    private static int compareByServerId(Sticker first, Sticker second) {
        return first.getServer_id().compareTo(second.getServer_id());
    }

    private static List<Sticker> fetchStickersFromApi(long packId) throws Exception {
        return ApiService.getInstance().getStickers(packId, false);
    }
}
