/*
 * Dagger-style provider for the camera executor: get() calls ExecutorModule.provideCameraExecutor
 * and throws a NullPointerException with a fixed message if it returns null. Each get() yields a
 * new executor, because that module method constructs one per call.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import com.cysavik.api.Factory;
import dagger.internal.Preconditions;

public final class CameraExecutorFactory implements Factory<NamedThreadPoolExecutor> {
    private final ExecutorModule module;

    private CameraExecutorFactory(ExecutorModule module) {
        this.module = module;
    }

    public static CameraExecutorFactory create(ExecutorModule module) {
        return new CameraExecutorFactory(module);
    }

    @Override
    public NamedThreadPoolExecutor get() {
        return Preconditions.checkNotNull(module.provideCameraExecutor(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
