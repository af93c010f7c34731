/*
 * Hands Dagger the clip list from ClipListModule.provideClipList and throws NullPointerException
 * if that method returns null.
 */
package com.cysavik.di2;

import com.pribelio.data.EffectEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

public final class ClipListFactory implements Factory {
    /**
     * The factory has no state, so every create() call returns this one shared instance.
     */
    private static final ClipListFactory INSTANCE = new ClipListFactory();

    public static ClipListFactory create() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return Preconditions.checkNotNull(ClipListModule.provideClipList(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
