/*
 * Dagger members injector for EditorView. It holds providers for the Android view injector, the
 * presenter and a named thread pool. On injectMembers it takes one instance from each and assigns
 * them to the view's fields. The static methods each set a single field, for callers that already
 * hold the value.
 */
package com.telrorix.presentation.main;

import android.view.View;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class EditorViewMembersInjector implements MembersInjector {
    private Provider<DispatchingAndroidInjector<View>> dispatchingInjectorProvider;
    private Provider<EditorPresenter> presenterProvider;
    private Provider<NamedThreadPoolExecutor> appProvider;

    public EditorViewMembersInjector(
            Provider<DispatchingAndroidInjector<View>> dispatchingInjectorProvider,
            Provider<EditorPresenter> presenterProvider,
            Provider<NamedThreadPoolExecutor> appProvider) {
        this.dispatchingInjectorProvider = dispatchingInjectorProvider;
        this.presenterProvider = presenterProvider;
        this.appProvider = appProvider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void injectMembers(Object target) {
        // target must be an EditorView, or the cast throws ClassCastException. Each call asks the
        // providers afresh, so whether the view gets a shared or a new presenter depends on the
        // provider's scope.
        EditorView view = (EditorView) target;
        view.androidInjector = dispatchingInjectorProvider.get();
        view.presenter = presenterProvider.get();
        view.cameraExecutor = appProvider.get();
    }

    /**
     * Sets only the view's Android injector field, leaving the presenter and executor untouched.
     */
    public static void injectDispatchingInjector(EditorView editorActivity, DispatchingAndroidInjector<View> androidInjector) {
        editorActivity.androidInjector = androidInjector;
    }

    public static void injectPresenter(EditorView editorActivity, EditorPresenter presenter) {
        editorActivity.presenter = presenter;
    }

    public static void injectCameraExecutor(EditorView editorActivity, NamedThreadPoolExecutor cameraExecutor) {
        editorActivity.cameraExecutor = cameraExecutor;
    }
}
