/*
 * Registers the dagger.android injector for EditorV2Fragment. The @Binds method adds the
 * subcomponent builder to the injector map under that fragment's class key. When injection runs,
 * an EditorV2Subcomponent is built for the fragment and supplies MapScreenModule's bindings along
 * with the parent's.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di.feature.MapScreenModule;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = EditorV2Module.EditorV2Subcomponent.class)
public abstract class EditorV2Module {
    /**
     * Private because the module has only abstract bindings and is never instantiated.
     */
    private EditorV2Module() {
    }

    @Binds
    @IntoMap
    @ClassKey(EditorV2Fragment.class)
    abstract AndroidInjector.Factory<?> bindEditorV2Injector(EditorV2Subcomponent.EditorV2SubcomponentBuilder builder);

    @Subcomponent(modules = MapScreenModule.class)
    public interface EditorV2Subcomponent extends AndroidInjector<EditorV2Fragment> {
        /**
         * Generated by Dagger. create(fragment) seeds the instance before build() returns the
         * subcomponent.
         */
        @Subcomponent.Builder
        abstract class EditorV2SubcomponentBuilder extends AndroidInjector.Builder<EditorV2Fragment> {
        }
    }
}
