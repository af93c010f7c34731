/*
 * Supplies AnimationGroupLoader to the Dagger graph by calling provideAnimationGroupLoader on the
 * kept ArCommonModule instance. It passes that method an executor and an AnimationGroupRepository
 * taken from the two injected providers. Both providers are queried again on every get(), so each
 * call gets whatever those providers hand out at that moment.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.pribelio.data.AnimationGroupRepository;
import com.pribelio.effects.AnimationGroupLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VideoEditorFactory implements Factory<AnimationGroupLoader> {
    private final ArCommonModule module;
    /**
     * Holds the commonPool argument passed to create(), despite its field name.
     */
    private final Provider<NamedThreadPoolExecutor> appProvider;
    private final Provider<AnimationGroupRepository> dataProvider;

    private VideoEditorFactory(final ArCommonModule module,
                               final Provider<NamedThreadPoolExecutor> commonPool,
                               final Provider<AnimationGroupRepository> dataSource) {
        this.module = module;
        this.appProvider = commonPool;
        this.dataProvider = dataSource;
    }

    public static VideoEditorFactory create(final ArCommonModule module,
                                            final Provider<NamedThreadPoolExecutor> commonPool,
                                            final Provider<AnimationGroupRepository> dataSource) {
        return new VideoEditorFactory(module, commonPool, dataSource);

    }

    @Override
    public AnimationGroupLoader get() {
        // Dependencies are fetched in argument order, executor first. A null result from the
        // module throws NullPointerException with this message instead of reaching the injection
        // site.
        return Preconditions.checkNotNull(this.module
                        .provideAnimationGroupLoader(this.appProvider.get(),
                        this.dataProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
