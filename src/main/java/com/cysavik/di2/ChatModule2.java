/*
 * A Dagger module that adds nothing beyond including the empty BaseModule2.
 */
package com.cysavik.di2;

import dagger.Module;

@Module(includes = BaseModule2.class)
public final class ChatModule2 {
}
