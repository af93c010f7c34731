/*
 * Provider for the SingleThread executor: get() delegates to ExecutorModule.provideSingleThread
 * and rejects a null result with a NullPointerException. The module constructs a fresh pool per
 * call, so each get() returns a new one.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

public final class SingleThreadFactory implements Factory<NamedThreadPoolExecutor> {
    private final ExecutorModule module;

    private SingleThreadFactory(ExecutorModule module) {
        this.module = module;
    }

    public static SingleThreadFactory create(ExecutorModule module) {
        return new SingleThreadFactory(module);
    }

    @Override
    public NamedThreadPoolExecutor get() {
        return Preconditions.checkNotNull(module.provideSingleThread(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
