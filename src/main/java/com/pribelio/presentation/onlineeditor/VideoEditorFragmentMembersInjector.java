/*
 * Fills the presenter field of a VideoEditorFragment from a Dagger Provider, either through
 * injectMembers, which casts the untyped instance, or through the static injectPresenter with an
 * explicit value.
 */
package com.pribelio.presentation.onlineeditor;

import dagger.MembersInjector;

import com.pribelio.presentation.VideoExportPresenter;

import javax.inject.Provider;

public final class VideoEditorFragmentMembersInjector implements MembersInjector {
    private Provider<VideoExportPresenter> presenterProvider;

    public VideoEditorFragmentMembersInjector(Provider<VideoExportPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public final void injectMembers(Object instance) {
        // An instance of any other type fails here with ClassCastException.
        VideoEditorFragment target = (VideoEditorFragment)instance;
        target.presenter = presenterProvider.get();
    }

    public static void injectPresenter(VideoEditorFragment target, VideoExportPresenter presenter) {
        target.presenter = presenter;
    }
}
