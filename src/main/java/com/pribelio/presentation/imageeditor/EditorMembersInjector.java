/*
 * Fills an OldImageEditorActivity's fragment injector and presenter fields from the two providers
 * it is built with. injectMembers casts its argument, so any other type throws ClassCastException,
 * and it asks each provider again on every call. injectPresenter sets only the presenter, from a
 * value the caller already holds.
 */
package com.pribelio.presentation.imageeditor;

import android.support.v4.app.Fragment;

import com.pribelio.presentation.VideoRecordingPresenter;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class EditorMembersInjector implements MembersInjector
{
    private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;
    private Provider<VideoRecordingPresenter> presenterProvider;

    public EditorMembersInjector(
            Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
            Provider<VideoRecordingPresenter> presenterProvider) {
        this.fragmentInjectorProvider = fragmentInjectorProvider;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public final void injectMembers(Object instance) {
        OldImageEditorActivity activity = (OldImageEditorActivity) instance;
        activity.mFragmentInjector = this.fragmentInjectorProvider.get();
        activity.presenter = this.presenterProvider.get();
    }

    /**
     * Static way to set just the presenter, leaving mFragmentInjector untouched.
     */
    public static void injectPresenter(OldImageEditorActivity instance, VideoRecordingPresenter videoRecordingPresenter) {
        instance.presenter = videoRecordingPresenter;
    }
}
