/*
 * Feeds Dagger the VideoExportPresenter from ClipListModule.provideClipPresenter, resolving the
 * clip list through the stored provider.
 */
package com.cysavik.di2;

import com.pribelio.data.EffectEngine;
import com.pribelio.presentation.VideoExportPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

import javax.inject.Provider;

public final class ClipPresenterFactory implements Factory {
    private final Provider<List<EffectEngine>> clipListProvider;

    private ClipPresenterFactory(Provider<List<EffectEngine>> clipListProvider) {
        this.clipListProvider = clipListProvider;
    }

    public static ClipPresenterFactory create(Provider<List<EffectEngine>> provider) {
        return new ClipPresenterFactory(provider);
    }

    /**
     * The list is fetched before the module method runs, so an error in the list provider surfaces
     * here. A null presenter throws NullPointerException with the message below.
     */
    @Override
    public final Object get() {
        return Preconditions.checkNotNull(ClipListModule.provideClipPresenter(this.clipListProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
