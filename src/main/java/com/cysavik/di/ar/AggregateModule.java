/*
 * Dagger module with no bindings of its own; it only includes ArBaseModule.
 */
package com.cysavik.di.ar;

import dagger.Module;

@Module(
        includes = ArBaseModule.class
)
public final class AggregateModule {
}
