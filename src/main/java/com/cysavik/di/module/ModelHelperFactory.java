/*
 * Supplies StickerPackRepository by calling AsyncTaskModule.provideModelHelper. Because that call
 * builds a new repository, each get() returns a distinct object.
 */
package com.cysavik.di.module;

import com.cysavik.model.sticker.StickerPackRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ModelHelperFactory implements Factory<StickerPackRepository> {
  /**
   * One shared instance is enough because the factory holds no state.
   */
  private static final ModelHelperFactory INSTANCE = new ModelHelperFactory();

  @Override
  public StickerPackRepository get() {
    return (StickerPackRepository) Preconditions.checkNotNull(AsyncTaskModule.provideModelHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ModelHelperFactory of() {
    return INSTANCE;
  }
}
