/*
 * Use case that lists stickers either for a category's tag or by free-text query, chosen by the
 * provider of the TagSearchRequest passed as args. The tag path reads by the category's tag id,
 * and the query path goes through the repository's search.
 */
package com.cysavik.asynctask.chat;

import com.cysavik.database2.Sticker;
import java.util.List;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.database1.StickerCategory;
import com.cysavik.model.stickers.StickerRepository;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.concurrent.TimeUnit;

public final class StickerTagSearchInteractor extends BaseUseCase<List<Sticker>, Object> {

    public enum Provider {
        SEARCH_BY_TAG_NAME,
        GET_BY_TAG;
    }

    /**
     * Request holder: category is read only for GET_BY_TAG, and query only for SEARCH_BY_TAG_NAME.
     */
    public final static class TagSearchRequest {
        Provider provider;
        StickerCategory category;
        String query;

        public TagSearchRequest(Provider provider, StickerCategory category, String query) {
            this.provider = provider;
            this.category = category;
            this.query = query;
        }
    }

    private StickerRepository repository;

    public StickerTagSearchInteractor(Scheduler subscribeScheduler, Scheduler observingScheduler,
                                      StickerRepository repository) {
        super(subscribeScheduler, observingScheduler);
        this.repository = repository;
    }

    @Override
    protected Flowable<List<Sticker>> buildObservable(Object args) {
        TagSearchRequest request = (TagSearchRequest) args;
        if (request.provider == Provider.GET_BY_TAG) {
            return StickerRepository.getStickersByTag(request.category.getTag_id()).toFlowable();
        }
        // Any provider other than GET_BY_TAG, which means SEARCH_BY_TAG_NAME, takes this search
        // path, which is debounced by 500 ms; the tag path is not.
        return repository.searchStickers(request.query).toFlowable().debounce(500, TimeUnit.MILLISECONDS);
    }

}
