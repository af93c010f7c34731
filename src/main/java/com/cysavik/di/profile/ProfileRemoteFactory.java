/*
 * Supplies WallRepository: each get pulls a WallApiService and a WallPostRepository from their
 * providers and passes both to provideProfileRemote on the stored ProfileModule. The factory holds
 * no built instance, so each call reaches the module method again. A null result throws
 * NullPointerException with the message given.
 */
package com.cysavik.di.profile;

import com.cysavik.api.WallApiService;
import com.cysavik.profile.data.WallPostRepository;
import com.cysavik.profile.data.WallRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProfileRemoteFactory implements Factory<WallRepository> {
    private final ProfileModule module;
    private final Provider<WallApiService> apiServiceProvider;
    private final Provider<WallPostRepository> profileLocalProvider;

    private ProfileRemoteFactory(ProfileModule module, Provider<WallApiService> apiServiceProvider,
                                 Provider<WallPostRepository> profileLocalProvider) {
        this.module = module;
        this.apiServiceProvider = apiServiceProvider;
        this.profileLocalProvider = profileLocalProvider;
    }

    public static ProfileRemoteFactory create(ProfileModule module,
                                              Provider<WallApiService> apiServiceProvider,
                                              Provider<WallPostRepository> profileLocalProvider) {
        return new ProfileRemoteFactory(module, apiServiceProvider, profileLocalProvider);
    }

    @Override
    public final WallRepository get() {
        // The API service is fetched before the local repository, matching the parameter order of
        // provideProfileRemote.
        return Preconditions.checkNotNull(module.provideProfileRemote(apiServiceProvider.get(), profileLocalProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
