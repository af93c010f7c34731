/*
 * Dagger factory for InvitePresenter. Each get() takes a GlobalSearchTask from its provider and
 * passes it to the instance method InviteModule.provideInviteController, so the module object is
 * kept alongside the provider.
 */
package com.cysavik.di.module;

import com.cysavik.asynctask.GlobalSearchTask;
import com.cysavik.ui.activity.invite.InvitePresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class InviteControllerFactory implements Factory<InvitePresenter> {
    private final InviteModule module;
    /**
     * Asked once per presenter. The task is new each time unless the provider wired here is
     * scoped.
     */
    private final Provider<GlobalSearchTask> taskProvider;

    private InviteControllerFactory(final InviteModule module,
                                    final Provider<GlobalSearchTask> task) {
        this.module = module;
        this.taskProvider = task;
    }

    public static InviteControllerFactory create(final InviteModule module,
                                                 final Provider<GlobalSearchTask> task) {
        return new InviteControllerFactory(module, task);
    }

    @Override
    public InvitePresenter get() {
        // A null presenter from the module throws NullPointerException with this message.
        return (InvitePresenter) Preconditions.checkNotNull(this.module.provideInviteController(this.taskProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
