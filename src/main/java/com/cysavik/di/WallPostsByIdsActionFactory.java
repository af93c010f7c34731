/*
 * Hands Dagger WallPostsByIdsAction objects built by ProfileModule.provideWallPostsByIdsAction,
 * which combines a WallRepository with a pool-backed scheduler and the main-thread scheduler.
 * get() resolves the two inputs through providers, and the static create takes them directly.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.WallPostsByIdsAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WallPostsByIdsActionFactory implements Factory<WallPostsByIdsAction> {
    private Provider<WallRepository> wallRepositoryProvider;

    private Provider<NamedThreadPoolExecutor> executorProvider;

    public WallPostsByIdsActionFactory(
            Provider<WallRepository> wallRepositoryProvider,
            Provider<NamedThreadPoolExecutor> executorProvider) {
        this.wallRepositoryProvider = wallRepositoryProvider;
        this.executorProvider = executorProvider;
    }

    @Override
    public final WallPostsByIdsAction get() {
        // Providers are resolved on every call, repository then executor, and each call returns a
        // newly constructed action. A null from the module throws NullPointerException.
        return Preconditions.checkNotNull(
                ProfileModule.provideWallPostsByIdsAction(
                        wallRepositoryProvider.get(), executorProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /** Proxies a call to {@link ProfileModule#provideWallPostsByIdsAction}. */
    public static WallPostsByIdsAction create(
            WallRepository wallRepository, NamedThreadPoolExecutor executor) {
        // No providers are involved; the caller's instances go straight to the module.
        return Preconditions.checkNotNull(
                ProfileModule.provideWallPostsByIdsAction(wallRepository, executor),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
