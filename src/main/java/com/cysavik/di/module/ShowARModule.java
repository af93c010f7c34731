package com.cysavik.di.module;

import com.cysavik.di.ShowARViewBindingModule;
import dagger.Module;

/**
 * The modules of ShowARActivity's subcomponent: the core bindings and the injectors of the fragments
 * and views it hosts.
 */
@Module(includes = {CoreModule.class, ShowARViewBindingModule.class})
public abstract class ShowARModule {
}
