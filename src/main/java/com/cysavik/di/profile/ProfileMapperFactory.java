/*
 * Supplies SelfProfileRepository: each get takes an ApiService from apiClientProvider and passes
 * it to ProfileModule.provideProfileMapper. A null result throws NullPointerException. The factory
 * keeps no instance, so any single-instance behaviour has to come from outside it.
 */
package com.cysavik.di.profile;

import com.cysavik.api.ApiService;
import com.cysavik.profile.data.SelfProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProfileMapperFactory implements Factory<SelfProfileRepository> {
  private final ProfileModule module;

  /**
   * Queried again on every get rather than once at construction.
   */
  private final Provider<ApiService> apiClientProvider;

  private ProfileMapperFactory(ProfileModule module, Provider<ApiService> apiClientProvider) {
    this.module = module;
    this.apiClientProvider = apiClientProvider;
  }

  public static ProfileMapperFactory create(ProfileModule module, Provider<ApiService> apiClientProvider) {
    return new ProfileMapperFactory(module, apiClientProvider);
  }

  @Override
  public final SelfProfileRepository get() {
      return Preconditions.checkNotNull(module.provideProfileMapper(apiClientProvider.get()),
                     "Cannot return null from a non-@Nullable @Provides method");
  }
}
