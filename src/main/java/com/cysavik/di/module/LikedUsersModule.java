package com.cysavik.di.module;

import dagger.Module;

/**
 * The modules of LikedUsersActivity's subcomponent: the core bindings (it hosts no injected fragments).
 */
@Module(includes = {CoreModule.class})
public abstract class LikedUsersModule {
}
