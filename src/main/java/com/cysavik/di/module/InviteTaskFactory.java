/*
 * Dagger factory for GlobalSearchTask. Each get() fetches an ApiService and an executor from its
 * two providers and passes both to InviteModule.provideInviteTask, which builds the task with a
 * pool-backed scheduler and the main-thread scheduler. The module instance is kept because that
 * provider method is not static.
 */
package com.cysavik.di.module;

import com.cysavik.api.ApiService;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.asynctask.GlobalSearchTask;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class InviteTaskFactory implements Factory<GlobalSearchTask> {
    private final InviteModule module;
    private final Provider<ApiService> apiProvider;
    private final Provider<NamedThreadPoolExecutor> poolProvider;

    private InviteTaskFactory(final InviteModule module,
                              final Provider<ApiService> apiService,
                              final Provider<NamedThreadPoolExecutor> commonPool) {
        this.module = module;
        this.apiProvider = apiService;
        this.poolProvider = commonPool;
    }

    public static InviteTaskFactory create(final InviteModule module,
                                           final Provider<ApiService> apiService,
                                           final Provider<NamedThreadPoolExecutor> commonPool) {
        return new InviteTaskFactory(module, apiService, commonPool);
    }

    @Override
    public GlobalSearchTask get() {
        // Arguments are fetched in order, ApiService first and then the executor, on every call. A
        // null task throws NullPointerException with this message.
        return (GlobalSearchTask) Preconditions.checkNotNull(this.module.provideInviteTask(this.apiProvider.get(),
                this.poolProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
