package com.cysavik.di.module;

import dagger.Module;

/**
 * The modules of CommentsActivity's subcomponent: the core bindings and the injectors of the fragments
 * and views it hosts.
 */
@Module(includes = {CoreModule.class, CommentsFragmentModule.class})
public abstract class CommentsModule {
}
