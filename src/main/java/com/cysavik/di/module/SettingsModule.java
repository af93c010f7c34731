/*
 * Adds no bindings of its own; installing it only pulls CoreModule's bindings into the component.
 */
package com.cysavik.di.module;

import dagger.Module;

@Module(includes = CoreModule.class)
public final class SettingsModule {
}
