/*
 * Connects VideoOldEditorActivity to dagger-android injection by putting its subcomponent builder
 * into the injector factory map under the VideoOldEditorActivity class key. The subcomponent draws
 * its bindings from VideoOldEditorActivityProvidersModule and OnlineEditorThirdModule.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.VideoOldEditorActivityProvidersModule;
import com.pribelio.presentation.onlineeditor.VideoOldEditorActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = VideoEditorActivityModule.VideoEditorActivitySubcomponent.class)
public abstract class VideoEditorActivityModule {

    private VideoEditorActivityModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(VideoOldEditorActivity.class)
    abstract AndroidInjector.Factory<?> bindVideoEditorActivityInjectorFactory(VideoEditorActivityModule.VideoEditorActivitySubcomponent.VideoEditorActivitySubcomponentBuilder builder);

    /**
     * The builder below, bound above as the activity's AndroidInjector.Factory, creates this
     * subcomponent, which then injects the activity's fields.
     */
    @Subcomponent(modules = {VideoOldEditorActivityProvidersModule.class, com.cysavik.di.module.OnlineEditorThirdModule.class})
    public interface VideoEditorActivitySubcomponent extends AndroidInjector<VideoOldEditorActivity> {
        @Subcomponent.Builder
        abstract class VideoEditorActivitySubcomponentBuilder extends AndroidInjector.Builder<VideoOldEditorActivity> {
        }
    }
}
