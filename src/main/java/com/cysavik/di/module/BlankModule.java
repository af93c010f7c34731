package com.cysavik.di.module;

import dagger.Module;

/**
 * Declares no bindings and includes nothing, so installing it changes nothing.
 */
@Module
public abstract class BlankModule {

}
