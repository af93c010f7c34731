/*
 * Dagger module whose only content is the empty BaseModule2.
 */
package com.cysavik.di2;

import dagger.Module;

@Module(includes = {
        BaseModule2.class
})
public abstract class AbstractBaseModule {
}
