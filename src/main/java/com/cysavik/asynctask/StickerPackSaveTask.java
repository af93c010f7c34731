package com.cysavik.asynctask;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.database1.StickerPack;
import com.cysavik.model.sticker.StickerPackRepository;

import io.reactivex.z;

public final class StickerPackSaveTask extends BaseUseCase {

    private StickerPackRepository packRepository;

    public StickerPackSaveTask(z executorThread, z uiThread, StickerPackRepository packRepository) {
        super(executorThread, uiThread);
        this.packRepository = packRepository;
    }

    @Override
    protected final io.reactivex.g buildObservable(Object param) {
        // The parameter must be a StickerPack; any other type throws ClassCastException when the
        // observable is built.
        StickerPack pack = (StickerPack) param;
        return packRepository.loadStickers(pack);
    }
}
