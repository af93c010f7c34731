/*
 * Builds a StickerPackLoader on each get() by reading the executor from its provider and passing
 * it to StickerModule's static method.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.pribelio.effects.StickerPackLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StickerPackLoaderFactory implements Factory<StickerPackLoader> {
  /**
   * Only a provider is held: there is no module field, because provideStickerPackLoader is static.
   */
  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private StickerPackLoaderFactory(Provider<NamedThreadPoolExecutor> executorProvider) {
    this.executorProvider = executorProvider;
  }

  @Override
  public StickerPackLoader get() {
    // The loader is not cached, so each call yields a new one.
    return Preconditions.checkNotNull(
        StickerModule.provideStickerPackLoader(executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static StickerPackLoaderFactory create(Provider<NamedThreadPoolExecutor> executorProvider) {
    return new StickerPackLoaderFactory(executorProvider);
  }
}
