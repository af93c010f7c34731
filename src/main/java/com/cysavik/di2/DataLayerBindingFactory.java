/*
 * Produces a StoryRequestUseCase for Dagger by passing the StoryUpdatesManager from its provider
 * to SuggestModule.provideStoryRequestUseCase.
 */
package com.cysavik.di2;

import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.domain_layer.stories.StoryRequestUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataLayerBindingFactory implements Factory {
    private final Provider<StoryUpdatesManager> dataLayerProvider;

    private DataLayerBindingFactory(Provider<StoryUpdatesManager> dataLayerProvider) {
        this.dataLayerProvider = dataLayerProvider;
    }

    public static DataLayerBindingFactory create(Provider<StoryUpdatesManager> provider) {
        return new DataLayerBindingFactory(provider);
    }

    /**
     * The manager is fetched on each call. After the null check, which throws NullPointerException
     * with the shown message if the module returns null, the result is cast to
     * StoryRequestUseCase.
     */
    @Override
    public final Object get() {
        return (StoryRequestUseCase) Preconditions.checkNotNull(SuggestModule.provideStoryRequestUseCase(this.dataLayerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
