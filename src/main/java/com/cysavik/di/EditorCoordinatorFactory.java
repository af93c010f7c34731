/*
 * Provides an EffectListLoader by calling ArCommonModule.provideEffectListLoader with a thread
 * pool and an EditorConfig pulled from their providers. Both providers are queried anew on every
 * get(), so whether the same pool and config are reused depends on whatever supplies them. A null
 * loader makes get() throw a NullPointerException with the fixed message.
 */
package com.cysavik.di;

import com.telrorix.bitmap.EffectListLoader;
import com.telrorix.engine.EditorConfig;
import com.cysavik.app.executor.NamedThreadPoolExecutor;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EditorCoordinatorFactory implements Factory<EffectListLoader> {
    private final ArCommonModule module;

    /**
     * Kept as providers and not read until get(), so creating this factory needs neither a pool
     * nor a config yet.
     */
    private final Provider<NamedThreadPoolExecutor> poolProvider;

    private final Provider<EditorConfig> editorProvider;

    private EditorCoordinatorFactory(ArCommonModule module, Provider<NamedThreadPoolExecutor> poolProvider, Provider<EditorConfig> editorProvider) {
        this.module = module;
        this.poolProvider = poolProvider;
        this.editorProvider = editorProvider;
    }

    public static EditorCoordinatorFactory create(ArCommonModule module, Provider<NamedThreadPoolExecutor> poolProvider, Provider<EditorConfig> editorProvider) {
        return new EditorCoordinatorFactory(module, poolProvider, editorProvider);
    }

    @Override
    public EffectListLoader get() {
        return Preconditions.checkNotNull(module.provideEffectListLoader(poolProvider.get(), editorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
