package com.cysavik.di.module;

import com.cysavik.di.ShowMoisheViewBindingModule;
import dagger.Module;

/**
 * The modules of ShowMoisheActivity's subcomponent: the core bindings and the injectors of the fragments
 * and views it hosts.
 */
@Module(includes = {CoreModule.class, ShowMoisheViewBindingModule.class})
public abstract class ShowMoisheModule {
}
