/*
 * Supplies ArView by calling ArModule.provideArRenderer on every get, and throws
 * NullPointerException if that call returns null.
 */
package com.cysavik.di.ar;

import com.cysavik.ar.ArView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ArRendererFactory implements Factory<ArView> {
  /**
   * The factory holds no state, so create hands every caller this one instance.
   */
  private static final ArRendererFactory INSTANCE = new ArRendererFactory();

  public static ArRendererFactory create() {
    return INSTANCE;
  }

  @Override
  public final ArView get() {
    return Preconditions.checkNotNull(ArModule.provideArRenderer(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
