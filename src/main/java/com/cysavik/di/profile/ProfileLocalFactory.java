/*
 * Supplies WallPostRepository by calling provideProfileLocal on the stored ProfileModule for each
 * get. It throws NullPointerException if that returns null, and it does no caching of its own.
 */
package com.cysavik.di.profile;

import com.cysavik.profile.data.WallPostRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProfileLocalFactory implements Factory<WallPostRepository> {
  private final ProfileModule module;

  private ProfileLocalFactory(ProfileModule module) {
    this.module = module;
  }

  public static ProfileLocalFactory create(ProfileModule module) {
    return new ProfileLocalFactory(module);
  }

  @Override
  public final WallPostRepository get() {
    return Preconditions.checkNotNull(module.provideProfileLocal(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
