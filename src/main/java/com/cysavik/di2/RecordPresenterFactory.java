/*
 * Supplies PostProcPresenter to Dagger from four stored providers. Each get() calls all four in
 * parameter order, passes the results to RecordModule.provideRecordPresenter, and null-checks the
 * presenter it returns.
 */
package com.cysavik.di2;

import com.telrorix.presentation.post_proc.PostProcPresenter;
import com.telrorix.presentation.post_proc.FileResolvePresenter;
import com.telrorix.presentation.post_proc.RecordInteractor;
import com.cysavik.ar.share.ARShareInteractor;
import com.cysavik.profile.usecase.ShareUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RecordPresenterFactory implements Factory {
    private final Provider<RecordInteractor> recordInteractorProvider;
    /**
     * Yields the ARShareInteractor passed second to the presenter.
     */
    private final Provider<ARShareInteractor> shareProvider;
    private final Provider<FileResolvePresenter> contentInteractorProvider;
    /**
     * Yields the ShareUseCase passed last to the presenter.
     */
    private final Provider<ShareUseCase> profileProvider;

    private RecordPresenterFactory(Provider<RecordInteractor> recordInteractorProvider, Provider<ARShareInteractor> shareProvider, Provider<FileResolvePresenter> contentInteractorProvider, Provider<ShareUseCase> profileProvider) {
        this.recordInteractorProvider = recordInteractorProvider;
        this.shareProvider = shareProvider;
        this.contentInteractorProvider = contentInteractorProvider;
        this.profileProvider = profileProvider;
    }

    /**
     * The third argument must be the provider of the named FileResolvePresenter, matching the
     * parameter order of provideRecordPresenter.
     */
    public static RecordPresenterFactory create(Provider<RecordInteractor> provider, Provider<ARShareInteractor> provider2, Provider<FileResolvePresenter> provider3, Provider<ShareUseCase> provider4) {
        return new RecordPresenterFactory(provider, provider2, provider3, provider4);
    }

    /**
     * Providers are called left to right. If one throws, the later ones are not called and no
     * presenter is built. A null presenter throws NullPointerException with the message below.
     */
    @Override
    public final Object get() {
        return Preconditions.checkNotNull(RecordModule.provideRecordPresenter(this.recordInteractorProvider.get(), this.shareProvider.get(), this.contentInteractorProvider.get(), this.profileProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
