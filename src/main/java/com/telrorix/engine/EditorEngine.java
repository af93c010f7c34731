package com.telrorix.engine;

import com.cysavik.cache.CacheDatabase;
import com.cysavik.database1.Animation;
import com.telrorix.effects.model.EffectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's source of effects: the video effects stored from the animation groups, read
 * once and kept until reset.
 */
public class EditorEngine {
    private List<EffectItem> effects;

    public synchronized List<EffectItem> loadEffects() {
        if (effects == null) {
            List<EffectItem> items = new ArrayList<>();
            List<Animation> animations = CacheDatabase.getCallbacks().getAnimationDao().loadAll();
            if (animations != null) {
                items.addAll(animations);
            }
            effects = items;
        }
        return new ArrayList<>(effects);
    }

    /** Forgets the loaded effects, so the next load reads the table again. */
    public synchronized void reset() {
        effects = null;
    }
}
