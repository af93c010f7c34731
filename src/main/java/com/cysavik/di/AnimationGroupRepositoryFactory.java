/*
 * Supplies an AnimationGroupRepository from the held AppModule's provider method and rejects a
 * null result.
 */
package com.cysavik.di;

import com.pribelio.data.AnimationGroupRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AnimationGroupRepositoryFactory implements Factory<AnimationGroupRepository> {
  private final AppModule module;

  private AnimationGroupRepositoryFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public AnimationGroupRepository get() {
    // Nothing is cached here: each get() calls the module again, which builds a new repository
    // around a new data source.
    return Preconditions.checkNotNull(
        module.provideAnimationGroupRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AnimationGroupRepositoryFactory create(AppModule module) {
    return new AnimationGroupRepositoryFactory(module);
  }
}
