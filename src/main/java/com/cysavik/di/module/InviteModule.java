/*
 * Provides invite-screen objects: a GlobalSearchTask that uses ApiService, schedules work on the
 * CommonPool executor and observes on the main thread, and an InvitePresenter wrapping that task.
 * Both are instance provider methods, so the generated factories hold an InviteModule.
 */
package com.cysavik.di.module;

import com.cysavik.api.ApiService;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.asynctask.GlobalSearchTask;
import com.cysavik.ui.activity.invite.InvitePresenter;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

@Module(includes = CoreModule.class)
public final class InviteModule {
    @Provides
    final GlobalSearchTask provideInviteTask(final ApiService service,
                                             @Named("CommonPool") final NamedThreadPoolExecutor
                                                     globalPool) {
        // Both scheduler wrappers are created per call. Tasks get separate wrappers but share the
        // underlying pool's threads.
        return new GlobalSearchTask(service, Schedulers.from(globalPool),
                AndroidSchedulers.mainThread());
    }

    @Provides
    final InvitePresenter provideInviteController(final GlobalSearchTask task) {
        return new InvitePresenter(task);
    }
}
