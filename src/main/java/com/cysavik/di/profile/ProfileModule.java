/*
 * Dagger module that binds the profile data classes as singletons: a WallPostRepository, a
 * WallRepository combining the wall API service with that local repository, and a
 * SelfProfileRepository over the general ApiService.
 */
package com.cysavik.di.profile;

import com.cysavik.api.ApiService;
import com.cysavik.api.WallApiService;
import com.cysavik.profile.data.SelfProfileRepository;
import com.cysavik.profile.data.WallPostRepository;
import com.cysavik.profile.data.WallRepository;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public final class ProfileModule {
    @Provides
    @Singleton
    public WallPostRepository provideProfileLocal() {
        return new WallPostRepository();
    }

    @Provides
    @Singleton
    public WallRepository provideProfileRemote(final WallApiService wallApiService, final WallPostRepository local) {
        return new WallRepository(wallApiService, local);
    }

    @Provides
    @Singleton
    public SelfProfileRepository provideProfileMapper(final ApiService apiService) {
        return new SelfProfileRepository(apiService);
    }
}
