/*
 * Declares no bindings itself; it only brings ProfileCoreModule into the component that installs
 * it.
 */
package com.cysavik.di.module;

import com.cysavik.di.ProfileCoreModule;

import dagger.Module;

@Module(includes = ProfileCoreModule.class)
public final class ProfileModule {
}
