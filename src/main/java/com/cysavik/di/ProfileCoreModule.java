package com.cysavik.di;

import dagger.Module;

/**
 * The profile use cases (wall, posts, likes, comments, privacy, stories), for the screens whose
 * subcomponents include it.
 */
@Module(includes = ProfileModule.class)
public final class ProfileCoreModule {
}
