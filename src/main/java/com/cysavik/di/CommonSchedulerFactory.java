/*
 * Provider for the CommonScheduler executor: get() delegates to
 * ExecutorModule.provideCommonScheduler and throws a NullPointerException on a null result. Since
 * that method builds a new NamedScheduledExecutor each time, repeated get() calls return distinct
 * schedulers.
 */
package com.cysavik.di;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

public final class CommonSchedulerFactory implements Factory<ScheduledExecutorService> {
    private final ExecutorModule module;

    private CommonSchedulerFactory(ExecutorModule module) {
        this.module = module;
    }

    public static CommonSchedulerFactory create(ExecutorModule module) {
        return new CommonSchedulerFactory(module);
    }

    @Override
    public ScheduledExecutorService get() {
        return Preconditions.checkNotNull(module.provideCommonScheduler(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
