/*
 * A use case that takes a StickerPack as its parameter and returns the Flowable of that pack's
 * stickers from the StickerPackRepository; the two schedulers are passed to BaseUseCase.
 */
package com.cysavik.asynctask;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Sticker;
import com.cysavik.model.sticker.StickerPackRepository;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.List;

public final class StickerPackSaveTask extends BaseUseCase<List<Sticker>, Object> {

    private StickerPackRepository packRepository;

    public StickerPackSaveTask(Scheduler executorThread, Scheduler uiThread, StickerPackRepository packRepository) {
        super(executorThread, uiThread);
        this.packRepository = packRepository;
    }

    @Override
    protected final Flowable<List<Sticker>> buildObservable(Object param) {
        // The parameter must be a StickerPack; any other type fails this cast.
        StickerPack pack = (StickerPack) param;
        return packRepository.loadStickers(pack);
    }
}
