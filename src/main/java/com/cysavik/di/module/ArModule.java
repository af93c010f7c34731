/*
 * Binds ArView to a new, unscoped ArRecordingPresenter on every request and brings in CoreModule's
 * bindings.
 */
package com.cysavik.di.module;

import com.cysavik.ar.ArRecordingPresenter;
import com.cysavik.ar.ArView;

import dagger.Module;
import dagger.Provides;

@Module(includes = CoreModule.class)
public final class ArModule {
    @Provides
    public static ArView provideArEngine() {
        return new ArRecordingPresenter();
    }
}
