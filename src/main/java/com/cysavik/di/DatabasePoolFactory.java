/*
 * Provider for the DatabasePool executor: get() delegates to ExecutorModule.provideDatabasePool
 * and rejects a null result with a NullPointerException. The module constructs a fresh pool per
 * call, so each get() returns a new one.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

public final class DatabasePoolFactory implements Factory<NamedThreadPoolExecutor> {
    private final ExecutorModule module;

    private DatabasePoolFactory(ExecutorModule module) {
        this.module = module;
    }

    public static DatabasePoolFactory create(ExecutorModule module) {
        return new DatabasePoolFactory(module);
    }

    @Override
    public NamedThreadPoolExecutor get() {
        return Preconditions.checkNotNull(module.provideDatabasePool(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
