/*
 * Produces FinalContentPresenter instances for Dagger-generated code. Each request first takes a
 * FileResolvePresenter from the provider, then hands it to PostProcModule's static provider
 * method.
 */
package com.cysavik.di.module;

import com.telrorix.presentation.post_proc.FinalContentPresenter;
import com.telrorix.presentation.post_proc.FileResolvePresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class InteractorFactory implements Factory<FinalContentPresenter> {

    /**
     * Whether each get() call sees a new or a shared FileResolvePresenter depends on the provider
     * the graph passes in.
     */
    private final Provider<FileResolvePresenter> interactorProvider;

    private InteractorFactory(Provider<FileResolvePresenter> interactorProvider) {
        this.interactorProvider = interactorProvider;
    }

    @Override
    public FinalContentPresenter get() {
        // checkNotNull throws a NullPointerException with this message if the provider method
        // returns null.
        return Preconditions.checkNotNull(PostProcModule.providePostProcHelper(interactorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Wraps the given provider; nothing is resolved until get() is called.
     */
    public static InteractorFactory create(Provider<FileResolvePresenter> interactorProvider) {
        return new InteractorFactory(interactorProvider);
    }
}
