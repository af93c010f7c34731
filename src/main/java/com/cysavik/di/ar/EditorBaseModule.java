/*
 * Empty Dagger module that declares no bindings.
 */
package com.cysavik.di.ar;

import dagger.Module;

@Module
public abstract class EditorBaseModule {
}
