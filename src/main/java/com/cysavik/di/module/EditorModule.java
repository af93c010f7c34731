/*
 * Static providers for the video recording screen: SoundListLoader runs on the application's
 * common pool and posts results to the main thread, and VideoRecordingPresenter is built on that
 * loader. Because both methods are static, generated factories call them without a module
 * instance.
 */
package com.cysavik.di.module;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.cysavik.app.CysavikApp;
import com.pribelio.effects.SoundListLoader;
import com.pribelio.presentation.VideoRecordingPresenter;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

@Module(includes = CoreModule.class)
public final class EditorModule {
    @Provides
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static VideoRecordingPresenter provideEditorPresenter(final SoundListLoader loader) {
        return new VideoRecordingPresenter(loader);
    }

    /**
     * Reads commonPool from the CysavikApp singleton, not from the graph, so the application
     * instance must exist first.
     */
    @Provides
    public static SoundListLoader provideVideoEditorRepository() {
        // Each call wraps the pool in a new Scheduler and builds a new loader; nothing is cached.
        return new SoundListLoader(Schedulers.from(CysavikApp.getInstance().commonPool),
                AndroidSchedulers.mainThread());
    }
}
