/*
 * Dagger factory that builds a FollowedUserRepository from an ApiService provider and a
 * ChatRepository provider; each get() call asks both providers and constructs a new repository, so
 * any single-instance behaviour has to come from the component that calls it.
 */
package com.cysavik.data_layer.repositories;

import com.cysavik.api.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FollowedUserRepositoryFactory implements Factory {
   private final Provider<ApiService> apiProvider;
   private final Provider<ChatRepository> userRepositoryProvider;

   private FollowedUserRepositoryFactory(Provider<ApiService> apiProvider, Provider<ChatRepository> userRepositoryProvider) {
      this.apiProvider = apiProvider;
      this.userRepositoryProvider = userRepositoryProvider;
   }

   public static FollowedUserRepositoryFactory create(Provider<ApiService> apiProvider, Provider<ChatRepository> userRepositoryProvider) {
      return new FollowedUserRepositoryFactory(apiProvider, userRepositoryProvider);
   }

   @Override
   public final Object get() {
      return new FollowedUserRepository(this.apiProvider.get(), this.userRepositoryProvider.get());
   }
}
