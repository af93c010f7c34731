/*
 * Dagger factory that builds a UserSelfPresenter on each get(). It takes a SelfUserLoader from its
 * provider and passes it into ChatterModule.provideUserSelfPresenter. Instances come only through
 * create(), since the constructor is private.
 */
package com.cysavik.di.module;

import com.cysavik.domain_layer.chatter.suggest.SelfUserLoader;
import com.cysavik.onboarding.UserSelfPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Keeps the ChatterModule instance because provideUserSelfPresenter is an instance method.
 */
public final class ChatterServiceFactory implements Factory<UserSelfPresenter> {
    private final ChatterModule module;
    /**
     * Read once per get() and never cached here, so the loader's lifetime depends on how this
     * provider is scoped.
     */
    private final Provider<SelfUserLoader> selfUserLoaderProvider;

    private ChatterServiceFactory(final ChatterModule module,
                                  final Provider<SelfUserLoader> userLoader) {
        this.module = module;
        this.selfUserLoaderProvider = userLoader;
    }

    public static ChatterServiceFactory create(final ChatterModule module, final Provider<SelfUserLoader> userLoader) {
        return new ChatterServiceFactory(module, userLoader);
    }

    @Override
    public UserSelfPresenter get() {
        // A null presenter from the module is rejected here with NullPointerException and this
        // message.
        return (UserSelfPresenter) Preconditions.checkNotNull(this.module.provideUserSelfPresenter(this.selfUserLoaderProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
