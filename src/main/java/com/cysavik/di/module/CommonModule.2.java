package com.cysavik.di.module;

import dagger.Module;

/**
 * Declares no bindings of its own. Including it only pulls in CoreModule.
 */
@Module(includes = CoreModule.class)
public abstract class CommonModule {
}
