package com.cysavik.di.module;

import dagger.Module;

/**
 * Declares no bindings. Many modules include it as a common dependency.
 */
@Module
public abstract class CoreModule {

}
