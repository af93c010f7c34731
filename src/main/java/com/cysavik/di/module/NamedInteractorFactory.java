/*
 * Hands out FileResolvePresenter objects through PostProcModule.provideNamedInteractor. Each get()
 * call builds a new presenter.
 */
package com.cysavik.di.module;

import com.telrorix.presentation.post_proc.FileResolvePresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NamedInteractorFactory implements Factory<FileResolvePresenter> {

    /**
     * A single stateless instance serves every caller.
     */
    private static final NamedInteractorFactory INSTANCE = new NamedInteractorFactory();

    @Override
    public FileResolvePresenter get() {
        // Needs the CysavikApp instance to exist, since the provider reads that instance's
        // commonPool.
        return Preconditions.checkNotNull(PostProcModule.provideNamedInteractor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static NamedInteractorFactory create() {
        return INSTANCE;
    }
}
