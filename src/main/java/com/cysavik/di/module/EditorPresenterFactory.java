/*
 * Dagger factory for VideoRecordingPresenter. It calls the static
 * EditorModule.provideEditorPresenter with a SoundListLoader taken from its provider, so it keeps
 * no module reference. Each get() yields a new presenter.
 */
package com.cysavik.di.module;

import com.pribelio.effects.SoundListLoader;
import com.pribelio.presentation.VideoRecordingPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EditorPresenterFactory implements Factory<VideoRecordingPresenter> {
    private final Provider<SoundListLoader> provider;

    private EditorPresenterFactory(final Provider<SoundListLoader> provider) {
        this.provider = provider;
    }

    public static EditorPresenterFactory create(final Provider<SoundListLoader> provider) {
        return new EditorPresenterFactory(provider);
    }


    @Override
    public VideoRecordingPresenter get() {
        // The loader is fetched fresh per call, and a null presenter throws NullPointerException
        // with this message.
        return Preconditions.checkNotNull(EditorModule
                        .provideEditorPresenter(this.provider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
