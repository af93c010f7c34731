/*
 * Provides an AnimationPresetsLoader through ArCommonModule.provideAnimationPresetsLoader,
 * fetching the thread pool from its provider on each get(). A null loader makes get() throw a
 * NullPointerException carrying the fixed message.
 */
package com.cysavik.di;

import com.telrorix.bitmap.AnimationPresetsLoader;
import com.cysavik.app.executor.NamedThreadPoolExecutor;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EditorFactory implements Factory<AnimationPresetsLoader> {
    private final ArCommonModule module;

    /**
     * Resolved lazily inside get(), never in the constructor.
     */
    private final Provider<NamedThreadPoolExecutor> poolProvider;

    private EditorFactory(ArCommonModule module, Provider<NamedThreadPoolExecutor> poolProvider) {
        this.module = module;
        this.poolProvider = poolProvider;
    }

    public static EditorFactory create(ArCommonModule module, Provider<NamedThreadPoolExecutor> poolProvider) {
        return new EditorFactory(module, poolProvider);
    }

    @Override
    public AnimationPresetsLoader get() {
        return Preconditions.checkNotNull(module.provideAnimationPresetsLoader(poolProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
