/*
 * Empty Dagger module that declares no bindings.
 */
package com.cysavik.di.services;

import dagger.Module;

@Module
public final class BaseModule {
}
