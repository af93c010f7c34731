package com.cysavik.di.module;

import dagger.Module;

/**
 * Only re-exports CoreModule's bindings and adds none of its own.
 */
@Module(includes = {CoreModule.class})
public abstract class SharedCoreModule {}
