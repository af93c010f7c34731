/*
 * Supplies an OkHttpClient by calling provideHttpClient on the held NetworkModule and rejects a
 * null result with a NullPointerException.
 */
package com.cysavik.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class HttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  private HttpClientFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
        module.provideHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * This is the only way to build the factory, since the constructor is private.
   */
  public static HttpClientFactory create(NetworkModule module) {
    return new HttpClientFactory(module);
  }
}
