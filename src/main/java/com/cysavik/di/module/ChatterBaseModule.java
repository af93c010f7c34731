/*
 * Declares no bindings of its own; installing it only adds ProfileCoreModule's bindings to the
 * component.
 */
package com.cysavik.di.module;

import com.cysavik.di.ProfileCoreModule;

import dagger.Module;

@Module(includes = ProfileCoreModule.class)
public abstract class ChatterBaseModule {
}
