/*
 * Registers a dagger-android injector for ARImageOldEditorActivity. The binding below puts the
 * subcomponent builder into the class-keyed map of injector factories, and that subcomponent joins
 * six modules into the activity's graph.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.ARImageOldEditorModule;
import com.pribelio.presentation.ARImageOldEditorActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ARImageOldEditorBindingModule.ARImageOldEditorSubcomponent.class)
public abstract class ARImageOldEditorBindingModule {

    /**
     * Private because Dagger never instantiates this module; it only reads the abstract binding.
     */
    private ARImageOldEditorBindingModule() {
    }

    /**
     * The builder is itself an AndroidInjector.Factory, so it is bound into the multibound map
     * under the activity class. Lookup uses the exact runtime class, so a subclass of the activity
     * finds no entry here.
     */
    @Binds
    @IntoMap
    @ClassKey(ARImageOldEditorActivity.class)
    abstract AndroidInjector.Factory<?> bindBuilder(ARImageOldEditorSubcomponent.ARImageOldEditorSubcomponentBuilder builder);

    /**
     * The three sticker modules are not imported, so they resolve from com.cysavik.di. All six
     * share one graph, and a type bound in two of them fails compilation.
     */
    @Subcomponent(modules = {ARImageOldEditorModule.class, com.cysavik.di.module.OnlineEditorModule.class, com.cysavik.di.module.VideoEditorFragmentModule.class,
            StickerPageFragmentModule.class, StickerSearchFragmentModule.class, StickerSearchListFragmentModule.class})
    public interface ARImageOldEditorSubcomponent extends AndroidInjector<ARImageOldEditorActivity> {

        // Dagger generates this builder. Its create(activity) seeds the activity into the graph
        // and then builds the subcomponent.
        @Subcomponent.Builder
        abstract class ARImageOldEditorSubcomponentBuilder extends AndroidInjector.Builder<ARImageOldEditorActivity> {
        }
    }
}
