package com.telrorix.engine;

import com.telrorix.effects.model.EffectItem;

import java.util.List;

import io.reactivex.Single;

/** The editor session's view of the engine: the effects it offers. */
public class EditorConfig {
    private final EditorEngine engine;

    public EditorConfig(EditorEngine engine) {
        this.engine = engine;
    }

    public Single<List<EffectItem>> getEffects() {
        return Single.fromCallable(engine::loadEffects);
    }
}
