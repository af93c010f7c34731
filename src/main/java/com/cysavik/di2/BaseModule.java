/*
 * Contributes no bindings of its own; its only effect is to include BaseModule2.
 */
package com.cysavik.di2;

@dagger.Module(includes = BaseModule2.class)
public final class BaseModule {
}
