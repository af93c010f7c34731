/*
 * Provider for the StatusWorkerScheduler: get() delegates to
 * ExecutorModule.provideStatusWorkerScheduler and throws a NullPointerException on a null result.
 * A new single-thread scheduled executor is built per call, so each get() returns a distinct one.
 */
package com.cysavik.di;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

public final class StatusWorkerSchedulerFactory implements Factory<ScheduledExecutorService> {
    private final ExecutorModule module;

    private StatusWorkerSchedulerFactory(ExecutorModule module) {
        this.module = module;
    }

    public static StatusWorkerSchedulerFactory create(ExecutorModule module) {
        return new StatusWorkerSchedulerFactory(module);
    }

    @Override
    public ScheduledExecutorService get() {
        return Preconditions.checkNotNull(module.provideStatusWorkerScheduler(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
