package com.telrorix.bitmap;

import com.telrorix.effects.EditorConfig;
import com.cysavik.basemvp.BaseUseCase;

import io.reactivex.g;
import io.reactivex.z;

import java.util.List;

public final class EffectListLoader extends BaseUseCase {
    private EditorConfig repository;

    public EffectListLoader(EditorConfig repository,
                            z subscribeThread,
                            z observeThread) {
        super(subscribeThread, observeThread);
        this.repository = repository;
    }

    @Override
    protected g loadItems(Object param) {
        // Items come from the config's effects; param is ignored and each emission is cast to a
        // raw List.
        return repository.getEffects()
                .c(list -> (List) list)
                .c();
    }
}
