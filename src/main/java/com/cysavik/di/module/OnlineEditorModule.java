/*
 * Registers the dagger.android injector for OnlineEditorFragment. The @Binds method places the
 * subcomponent builder in the injector map under the fragment's class. Each injection builds an
 * OnlineEditorSubcomponent whose graph adds the di2 VideoEditorModule to the parent's bindings.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.VideoEditorModule;
import com.pribelio.presentation.onlineeditor.OnlineEditorFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = OnlineEditorModule.OnlineEditorSubcomponent.class)
public abstract class OnlineEditorModule {
    /**
     * Only abstract bindings are declared, so the module is never constructed.
     */
    private OnlineEditorModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(OnlineEditorFragment.class)
    abstract AndroidInjector.Factory<?> bindOnlineEditorInjector(final OnlineEditorSubcomponent.OnlineEditorSubcomponentBuilder builder);

    @Subcomponent(modules = VideoEditorModule.class)
    public interface OnlineEditorSubcomponent extends AndroidInjector<OnlineEditorFragment> {
        /**
         * Dagger generates this builder. The fragment is seeded into it before build() creates the
         * subcomponent.
         */
        @Subcomponent.Builder
        abstract class OnlineEditorSubcomponentBuilder extends AndroidInjector.Builder<OnlineEditorFragment> {
        }
    }
}
