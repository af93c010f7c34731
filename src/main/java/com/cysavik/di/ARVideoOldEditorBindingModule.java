/*
 * Registers a dagger-android injector for ARVideoOldEditorActivity. A class-keyed map entry leads
 * to a subcomponent whose graph joins the video editor module, two online editor modules and three
 * sticker modules.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.ARVideoOldEditorModule;
import com.pribelio.presentation.ARVideoOldEditorActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ARVideoOldEditorBindingModule.ARVideoOldEditorSubcomponent.class)
public abstract class ARVideoOldEditorBindingModule {

    /**
     * Private because Dagger never creates an instance of this module; the abstract binding is all
     * it uses.
     */
    private ARVideoOldEditorBindingModule() {
    }

    /**
     * Maps ARVideoOldEditorActivity to this builder in the factory map. Only an instance of
     * exactly that class is injected through this entry.
     */
    @Binds
    @IntoMap
    @ClassKey(ARVideoOldEditorActivity.class)
    abstract AndroidInjector.Factory<?> bindBuilder(ARVideoOldEditorSubcomponent.ARVideoOldEditorSubcomponentBuilder builder);

    /**
     * The unqualified sticker modules resolve from com.cysavik.di because they are not imported.
     * Any duplicate binding across these six modules is a compile error.
     */
    @Subcomponent(modules = {ARVideoOldEditorModule.class, com.cysavik.di.module.OnlineEditorAltModule.class, com.cysavik.di.module.OnlineEditorBackupModule.class,
            StickerPageFragmentModule.class, StickerSearchFragmentModule.class, StickerSearchListFragmentModule.class})
    public interface ARVideoOldEditorSubcomponent extends AndroidInjector<ARVideoOldEditorActivity> {

        // Generated by Dagger. create(activity) seeds the activity, builds the subcomponent and
        // returns it as the injector.
        @Subcomponent.Builder
        abstract class ARVideoOldEditorSubcomponentBuilder extends AndroidInjector.Builder<ARVideoOldEditorActivity> {
        }
    }
}
