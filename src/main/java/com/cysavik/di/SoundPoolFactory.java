/*
 * Provider for the SoundPool executor: get() delegates to ExecutorModule.provideSoundPool and
 * rejects a null result with a NullPointerException. The module builds a new pool on every call,
 * so each get() returns a distinct executor.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

public final class SoundPoolFactory implements Factory<NamedThreadPoolExecutor> {
    private final ExecutorModule module;

    private SoundPoolFactory(ExecutorModule module) {
        this.module = module;
    }

    public static SoundPoolFactory create(ExecutorModule module) {
        return new SoundPoolFactory(module);
    }

    @Override
    public NamedThreadPoolExecutor get() {
        return Preconditions.checkNotNull(module.provideSoundPool(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
