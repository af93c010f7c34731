package com.cysavik.di.module;

import dagger.Module;

/**
 * Holds no bindings. It exists so that including it adds CoreModule.
 */
@Module(includes = CoreModule.class)
public abstract class BaseModule {
}
