/*
 * Hands out a CacheDirHolder from the held AppModule and fails with a NullPointerException on a
 * null result.
 */
package com.cysavik.di;

import com.cysavik.util.CacheDirHolder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CacheDirHolderFactory implements Factory<CacheDirHolder> {
  private final AppModule module;

  private CacheDirHolderFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public CacheDirHolder get() {
    // The module builds a new holder on each call, so every get() returns a fresh object.
    return Preconditions.checkNotNull(
        module.provideCacheDirHolder(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CacheDirHolderFactory create(AppModule module) {
    return new CacheDirHolderFactory(module);
  }
}
