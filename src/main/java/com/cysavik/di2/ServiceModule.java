/*
 * A Dagger module with no bindings of its own. It only includes the empty BaseModule2.
 */
package com.cysavik.di2;

import dagger.Module;

@Module(includes = BaseModule2.class)
public final class ServiceModule {
}
