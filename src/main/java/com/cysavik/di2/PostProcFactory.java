/*
 * Returns, for Dagger, the FileResolvePresenter that RecordModule.provideContentInteractor yields.
 * The factory keeps no state, so one shared instance serves every caller.
 */
package com.cysavik.di2;

import com.telrorix.presentation.post_proc.FileResolvePresenter;

public final class PostProcFactory implements dagger.internal.Factory<FileResolvePresenter> {
    private static final PostProcFactory instance = new PostProcFactory();

    @Override public FileResolvePresenter get() {
        return dagger.internal.Preconditions.checkNotNull(RecordModule.provideContentInteractor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static PostProcFactory getInstance() {
        return instance;
    }
}
