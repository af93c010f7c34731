/*
 * Provider for the MessageSenderScheduler: get() delegates to
 * ExecutorModule.provideMessageSenderScheduler and throws a NullPointerException on a null result.
 * That method builds a new NamedScheduledExecutor each time, so each get() returns a distinct
 * scheduler.
 */
package com.cysavik.di;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

public final class MessageSenderSchedulerFactory implements Factory<ScheduledExecutorService> {
    private final ExecutorModule module;

    private MessageSenderSchedulerFactory(ExecutorModule module) {
        this.module = module;
    }

    public static MessageSenderSchedulerFactory create(ExecutorModule module) {
        return new MessageSenderSchedulerFactory(module);
    }

    @Override
    public ScheduledExecutorService get() {
        return Preconditions.checkNotNull(module.provideMessageSenderScheduler(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
