package com.telrorix.engine;

import com.cysavik.api.ApiService;
import com.cysavik.api.LoadArModelsCallable;
import com.cysavik.database2.ARModel;
import com.telrorix.effects.model.EffectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's source of AR exhibits: the AR models the server lists (LoadArModelsCallable), read
 * once and kept until reset.
 */
public class EditorEngine {
    private List<EffectItem> effects;

    @SuppressWarnings("unchecked")
    public synchronized List<EffectItem> loadEffects() throws Exception {
        if (effects == null) {
            effects = new ArrayList<>((List<ARModel>) new LoadArModelsCallable(ApiService.getInstance()).call());
        }
        return new ArrayList<>(effects);
    }

    /** Forgets the loaded effects, so the next load reads the table again. */
    public synchronized void reset() {
        effects = null;
    }
}
