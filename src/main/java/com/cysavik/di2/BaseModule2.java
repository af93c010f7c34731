/*
 * An empty Dagger module that other modules include. It declares no bindings.
 */
package com.cysavik.di2;

import dagger.Module;

@Module
public abstract class BaseModule2 {
}
