/*
 * Wires a ContentPresenter on top of a CompressBitmapInteractor. Both bindings are unscoped, so
 * each injection builds new instances.
 */
package com.cysavik.di2;

import com.telrorix.bitmap.CompressBitmapInteractor;
import com.telrorix.presentation.post_proc.ContentPresenter;
import com.cysavik.app.CysavikApp;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

@Module(includes = BaseModule2.class)
public final class EditorModule {

    @Provides
    public static ContentPresenter providePostProcessor(CompressBitmapInteractor editorService) {
        return new ContentPresenter(editorService);
    }

    /**
     * Passes a scheduler backed by the app's commonPool executor, then the Android main-thread
     * scheduler. commonPool is read from CysavikApp.getInstance() each time this runs.
     */
    @Provides
    public static CompressBitmapInteractor provideEditorService() {
        return new CompressBitmapInteractor(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread());
    }
}
