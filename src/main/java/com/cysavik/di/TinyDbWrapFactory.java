/*
 * Supplies the TinyDbWrap returned by AppModule, which comes from
 * TinyDbWrap.TinyDbHolder.getInstance(), and rejects null.
 */
package com.cysavik.di;

import com.cysavik.pref.TinyDbWrap;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TinyDbWrapFactory implements Factory<TinyDbWrap> {
  private final AppModule module;

  private TinyDbWrapFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public TinyDbWrap get() {
    // A null from the holder's getInstance shows up here as a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(
        module.provideTinyDbWrap(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static TinyDbWrapFactory create(AppModule module) {
    return new TinyDbWrapFactory(module);
  }
}
