/*
 * Adds no bindings of its own; installing it only contributes CoreModule's bindings to the
 * component.
 */
package com.cysavik.di.module;

import dagger.Module;

@Module(includes = CoreModule.class)
public abstract class MapBaseModule {
}
