/*
 * Reads stickers and sticker categories from the two local caches, by tag id, by text search over
 * tag names, or as the full category list. It can also fetch categories from the server. Work runs
 * on the common pool and results arrive on the main thread. Tags for search are read from the
 * database once per repository instance and then replayed. A search that exactly matches a
 * category name also sends an analytics event.
 */
package com.cysavik.model.stickers;

import com.cysavik.api.ApiService;
import com.cysavik.api.exception.NotFoundException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database1.StickerCategory;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerDao;
import com.cysavik.database2.StickerTag;
import com.cysavik.util.GoogleAnalyticsTracker;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerRepository {

    private static final String TAG = "b";

    /**
     * defer plus cache: the tag table is read on the first search only, and later searches reuse
     * that list, so this instance does not see tags added afterwards.
     */
    private Single<List<StickerTag>> cachedTags = Single.defer(() -> StickerRepository.loadAllTags()).cache();

    private static SingleSource<List<StickerTag>> loadAllTags() throws Exception {
        return Single.just(CacheDatabase2.getCallbacks().getStickerTagDao().loadAll());
    }

    public static Single<List<Sticker>> getStickersByTag(final long tagId) {
        return Single.create((SingleOnSubscribe<List<Sticker>>) emitter -> StickerRepository.loadStickersByTag(tagId, emitter)).subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool)).observeOn(AndroidSchedulers.mainThread());
    }

    private static void loadStickersByTag(final long tagId, SingleEmitter<List<Sticker>> emitter)
        throws Exception {
        try {
            // An unknown tagId makes load return null; the following call then throws, and the
            // catch below turns that into onError.
            StickerTag tag = CacheDatabase2.getCallbacks().getStickerTagDao().load(tagId);
            ArrayList<Sticker> stickers = new ArrayList<>(
                CacheDatabase2.getCallbacks().getStickerDao().queryBuilder()
                    .where(StickerDao.Properties.Server_id.in(tag.getStickers_ids())).list());
            if (stickers.size() == 0) {
                // Errors are emitted only while subscribed, since RxJava sends errors from a
                // disposed emitter to its global error handler.
                if (!emitter.isDisposed()) {
                    emitter.onError(new NotFoundException());
                }
            } else {
                emitter.onSuccess(stickers);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }

    public final Single<List<Sticker>> searchStickers(final String query) {
        return cachedTags.flatMap(list -> collectStickerIds(query, list))
            .flatMap(map -> loadStickersByIds(map))
            .subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
            .observeOn(AndroidSchedulers.mainThread());
    }

    private static SingleSource<Map<String, Long>> collectStickerIds(String query,
                                                                     List<StickerTag> list)
        throws Exception {
        {
            for (StickerCategory category : new ArrayList<>(
                CacheDatabase.getCallbacks().getStickerCategoryDao()
                    .loadAll())) {
                // An exact, case-insensitive match with a category name only logs an analytics
                // event and does not change the results; break limits this to one event per
                // search.
                if (query.compareToIgnoreCase(category.getName()) == 0) {
                    GoogleAnalyticsTracker
                        .sendEvent("Sticker search", "Default keyword typed", query);
                    break;
                }
            }
        }

        Map<String, Long> stickerIds = new HashMap<>();

        for (StickerTag tag : list) {
            // Case-sensitive substring match, unlike the category check: "cat" matches a tag
            // "cats" but not "Cat".
            if (tag.getName().contains(query)) {
                for (String s : tag.getStickers_ids()) {
                    // A sticker found under several matching tags keeps the id of the last tag
                    // iterated, because put overwrites.
                    stickerIds.put(s, tag.getId());
                }
            }
        }
        return Single.just(stickerIds);
    }

    private static SingleSource<List<Sticker>> loadStickersByIds(
        Map<String, Long> stickerIds) throws Exception {
        {
            new StringBuilder("stickerIds ").append(stickerIds.toString());

            ArrayList<Sticker> stickers = new ArrayList<>(
                CacheDatabase2.getCallbacks().getStickerDao().queryBuilder()
                    .where(StickerDao.Properties.Server_id.in(stickerIds.keySet())).list());

            for (Sticker sticker : stickers) {
                // Records which tag the sticker was found through; a server id missing from the
                // map would give the string "null".
                sticker.setSelectFromTagId(
                    String.valueOf(stickerIds.get(sticker.getServer_id().toString())));
            }

            if (stickers.size() > 0) {
                return Single.just(stickers);

            } else {
                // An empty match, including an empty id map, is reported as NotFoundException
                // rather than an empty list.
                return Single.error(new NotFoundException());
            }
        }
    }

    public static Single<List<StickerCategory>> getCategories() {
        // cache() applies only to the returned Single, so each call to getCategories reads the
        // database again.
        return Single.create((SingleOnSubscribe<List<StickerCategory>>) emitter -> StickerRepository.loadCategories(emitter)).subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool)).observeOn(AndroidSchedulers.mainThread()).cache();
    }

    private static void loadCategories(SingleEmitter<List<StickerCategory>> emitter) throws Exception {
        try {
            new StringBuilder("getCategories db ").append(Thread.currentThread().getName());
            emitter.onSuccess(new ArrayList<>(
                CacheDatabase.getCallbacks().getStickerCategoryDao().loadAll()));

        } catch (Exception e) {
            e.printStackTrace();
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }

    public static Single<List<StickerCategory>> getCategoriesFromServer() {
        // Results from the server are returned as they are and are not written to the local cache
        // here.
        return ApiService.getInstance().getStickerCategoriesAsync()
            .subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
            .observeOn(AndroidSchedulers.mainThread());
    }
}
