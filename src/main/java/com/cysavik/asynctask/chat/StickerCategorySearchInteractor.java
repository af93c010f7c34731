/*
 * Use case that returns sticker categories from the local store or from the server, chosen by the
 * Params value passed as args.
 */
package com.cysavik.asynctask.chat;

import com.cysavik.database1.StickerCategory;
import java.util.List;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.model.stickers.StickerRepository;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

public final class StickerCategorySearchInteractor extends BaseUseCase<List<StickerCategory>, Object> {

    public enum Params {
        LOCAL, REMOTE;
    }

    private StickerRepository repository;

    public StickerCategorySearchInteractor(Scheduler subscribeScheduler, Scheduler observingScheduler,
                                           StickerRepository repository) {
        super(subscribeScheduler, observingScheduler);
        this.repository = repository;
    }

    @Override
    protected Flowable<List<StickerCategory>> buildObservable(Object args) {
        Params param = (Params) args;
        // Any value other than LOCAL, which means REMOTE, goes to the server; null args throws
        // NullPointerException here.
        if (param.equals(Params.LOCAL)) {
            return StickerRepository.getCategories().toFlowable();
        }
        return StickerRepository.getCategoriesFromServer().toFlowable();
    }

}
