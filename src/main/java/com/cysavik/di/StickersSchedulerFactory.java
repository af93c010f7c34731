/*
 * Provider for the StickersScheduler: get() delegates to ExecutorModule.provideStickersScheduler
 * and throws a NullPointerException on a null result. Each call builds a new three-thread
 * scheduled executor, so repeated get() calls return distinct schedulers.
 */
package com.cysavik.di;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

public final class StickersSchedulerFactory implements Factory<ScheduledExecutorService> {
    private final ExecutorModule module;

    private StickersSchedulerFactory(ExecutorModule module) {
        this.module = module;
    }

    public static StickersSchedulerFactory create(ExecutorModule module) {
        return new StickersSchedulerFactory(module);
    }

    @Override
    public ScheduledExecutorService get() {
        return Preconditions.checkNotNull(module.provideStickersScheduler(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
