/*
 * Stateless Dagger factory for ArView. Every create() call returns the one instance built in the
 * static initializer, and each get() asks ArModule.provideArEngine for a new object.
 */
package com.cysavik.di.module;

import com.cysavik.ar.ArView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ArEngineFactory implements Factory<ArView> {
    private static final ArEngineFactory INSTANCE;

    static {
        INSTANCE = new ArEngineFactory();
    }

    public static ArEngineFactory create() {
        return INSTANCE;
    }


    @Override
    public ArView get() {
        // If the provider returns null, this throws NullPointerException with the message below.
        return Preconditions
                .checkNotNull(ArModule.provideArEngine(),
                        "Cannot return null from a non-@Nullable @Provides method");
    }
}
