/*
 * Supplies ContentPresenter to Dagger by passing the CompressBitmapInteractor from its stored
 * provider into EditorModule.providePostProcessor.
 */
package com.cysavik.di2;

import com.telrorix.bitmap.CompressBitmapInteractor;
import com.telrorix.presentation.post_proc.ContentPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PostProcessorFactory implements Factory {
    private final Provider<CompressBitmapInteractor> editorServiceProvider;

    private PostProcessorFactory(Provider<CompressBitmapInteractor> editorServiceProvider) {
        this.editorServiceProvider = editorServiceProvider;
    }

    public static PostProcessorFactory create(Provider<CompressBitmapInteractor> provider) {
        return new PostProcessorFactory(provider);
    }

    /**
     * A new interactor is requested on each call, so sharing depends on how that provider is
     * scoped. A null presenter throws NullPointerException with the given message.
     */
    @Override
    public final Object get() {
        return Preconditions.checkNotNull(EditorModule.providePostProcessor(this.editorServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
