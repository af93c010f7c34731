/*
 * Dagger factory for SelfUserLoader that can only be built through create(), and that asks both
 * providers again on every get().
 */
package com.cysavik.domain_layer.chatter.suggest;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.data_layer.repositories.FollowedUserRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds a new SelfUserLoader on each get() through the module instance, because
 * provideSelfUserLoader is not static. The executor comes from its own provider, not from
 * CysavikApp.
 */
public final class CommonPoolUseCaseFactory implements Factory<SelfUserLoader> {
    private final ChatterModule module;
    private final Provider<FollowedUserRepository> repositoryProvider;
    /**
     * Queried on each get(); whether every call yields the same executor depends on how the
     * provider is bound.
     */
    private final Provider<NamedThreadPoolExecutor> commonPoolProvider;

    private CommonPoolUseCaseFactory(ChatterModule module,
                                     Provider<FollowedUserRepository> repositoryProvider,
                                     Provider<NamedThreadPoolExecutor> commonPoolProvider) {
        this.module = module;
        this.repositoryProvider = repositoryProvider;
        this.commonPoolProvider = commonPoolProvider;
    }

    /**
     * The constructor is private, so this static method is the only way to build the factory.
     */
    public static CommonPoolUseCaseFactory create(ChatterModule module,
                                                  Provider<FollowedUserRepository> repositoryProvider,
                                                  Provider<NamedThreadPoolExecutor> commonPoolProvider) {
        return new CommonPoolUseCaseFactory(
                module, repositoryProvider, commonPoolProvider);
    }

    @Override
    public final SelfUserLoader get() {
        // Both providers are queried before the module call. If the module returned null,
        // checkNotNull would throw a NullPointerException carrying this message.
        return Preconditions.checkNotNull(
                module.provideSelfUserLoader(repositoryProvider.get(), commonPoolProvider.get()), "Cannot return null from a " +
                        "non-@Nullable @Provides method");
    }
}
