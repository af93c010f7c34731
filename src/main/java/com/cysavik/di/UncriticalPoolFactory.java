/*
 * Provider for the UncriticalPool executor: get() delegates to
 * ExecutorModule.provideUncriticalPool and rejects a null result with a NullPointerException. The
 * module constructs a fresh minimum-priority pool per call, so each get() returns a new one.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

public final class UncriticalPoolFactory implements Factory<NamedThreadPoolExecutor> {
    private final ExecutorModule module;

    private UncriticalPoolFactory(ExecutorModule module) {
        this.module = module;
    }

    public static UncriticalPoolFactory create(ExecutorModule module) {
        return new UncriticalPoolFactory(module);
    }

    @Override
    public NamedThreadPoolExecutor get() {
        return Preconditions.checkNotNull(module.provideUncriticalPool(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
