/*
 * Supplies the WallApiService by passing the OkHttpClient from its provider to
 * provideWallApiService on the held NetworkModule.
 */
package com.cysavik.di;

import com.cysavik.api.WallApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class WallApiServiceFactory implements Factory<WallApiService> {
  private final NetworkModule module;

  /**
   * Read at get() time, so the client is resolved only when a service is requested.
   */
  private final Provider<OkHttpClient> httpClientProvider;

  private WallApiServiceFactory(NetworkModule module, Provider<OkHttpClient> httpClientProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public WallApiService get() {
    // Each call reads the client and asks the module again, and a null service throws a
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideWallApiService(httpClientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WallApiServiceFactory create(
      NetworkModule module, Provider<OkHttpClient> httpClientProvider) {
    return new WallApiServiceFactory(module, httpClientProvider);
  }
}
