/*
 * Provider for the CommonPool executor: get() delegates to ExecutorModule.provideCommonPool and
 * rejects a null result with a NullPointerException. The module builds a fresh pool on every call,
 * so each get() returns a new one.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

public final class CommonPoolFactory implements Factory<NamedThreadPoolExecutor> {
    private final ExecutorModule module;

    private CommonPoolFactory(ExecutorModule module) {
        this.module = module;
    }

    public static CommonPoolFactory create(ExecutorModule module) {
        return new CommonPoolFactory(module);
    }

    @Override
    public NamedThreadPoolExecutor get() {
        return Preconditions.checkNotNull(module.provideCommonPool(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
