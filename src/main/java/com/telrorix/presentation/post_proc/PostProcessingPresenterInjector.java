/*
 * Gives a PostProcessingFragment its presenter. injectMembers fetches one instance from the
 * provider per call and assigns it to the fragment's package-visible field, while injectPresenter
 * assigns an instance the caller already has.
 */
package com.telrorix.presentation.post_proc;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PostProcessingPresenterInjector implements MembersInjector<PostProcessingFragment> {
    private Provider<PostProcPresenter> presenterProvider;

    public PostProcessingPresenterInjector(Provider<PostProcPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public final void injectMembers(PostProcessingFragment instance) {
        instance.presenter = this.presenterProvider.get();
    }

    public static void injectPresenter(PostProcessingFragment instance, PostProcPresenter presenter) {
        instance.presenter = presenter;
    }
}
