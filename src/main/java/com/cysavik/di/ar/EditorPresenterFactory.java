/*
 * Builds an EditorPresenter on demand: each get pulls one object from each of three providers and
 * passes them to EditorPresenterModule.provideEditorPresenter. Nothing is cached here, so every
 * get yields a new presenter. The loaders are shared or fresh depending on how their own providers
 * are bound. A null result throws NullPointerException with the message given.
 */
package com.cysavik.di.ar;

import com.telrorix.bitmap.AnimationPresetsLoader;
import com.telrorix.bitmap.EffectListLoader;
import com.telrorix.presentation.main.EditorPresenter;
import com.pribelio.effects.AnimationGroupLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EditorPresenterFactory implements Factory<EditorPresenter> {
    /**
     * Feeds the first EditorPresenter argument, an AnimationGroupLoader.
     */
    private final Provider<AnimationGroupLoader> projectProvider;

    private final Provider<AnimationPresetsLoader> settingsProvider;

    /**
     * Feeds the third argument, an EffectListLoader.
     */
    private final Provider<EffectListLoader> toolboxProvider;

    private EditorPresenterFactory(Provider<AnimationGroupLoader> projectProvider,
                                   Provider<AnimationPresetsLoader> settingsProvider,
                                   Provider<EffectListLoader> toolboxProvider) {
        this.projectProvider = projectProvider;
        this.settingsProvider = settingsProvider;
        this.toolboxProvider = toolboxProvider;
    }

    public static EditorPresenterFactory create(Provider<AnimationGroupLoader> projectProvider,
                                                Provider<AnimationPresetsLoader> settingsProvider,
                                                Provider<EffectListLoader> toolboxProvider) {
        return new EditorPresenterFactory(projectProvider, settingsProvider, toolboxProvider);
    }

    @Override
    public final EditorPresenter get() {
        // Each provider is queried once per call, in the same order as the module method's
        // parameters.
        return Preconditions.checkNotNull(EditorPresenterModule.provideEditorPresenter(projectProvider.get(),
                       settingsProvider.get(),
                       toolboxProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
