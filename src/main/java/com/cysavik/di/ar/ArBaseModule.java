/*
 * Empty Dagger module with no bindings, which ArModule, EditorPresenterModule and AggregateModule
 * include.
 */
package com.cysavik.di.ar;

import dagger.Module;

@Module
public abstract class ArBaseModule {
}
