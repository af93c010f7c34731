/*
 * Registers the dagger.android injector for ArCityTourFragment. Its subcomponent builder is bound
 * into the injector map under that class key. Injection builds a MapARSubcomponent seeded with the
 * fragment, backed by MapScreenModule and the parent's bindings.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di.feature.MapScreenModule;
import com.cysavik.map.ui.ArCityTourFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = MapARFragmentModule.MapARSubcomponent.class)
public abstract class MapARFragmentModule {
    /**
     * Never instantiated; all bindings are abstract.
     */
    private MapARFragmentModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ArCityTourFragment.class)
    abstract AndroidInjector.Factory<?> bindMapARInjector(MapARSubcomponent.MapARSubcomponentBuilder builder);

    @Subcomponent(modules = MapScreenModule.class)
    public interface MapARSubcomponent extends AndroidInjector<ArCityTourFragment> {
        /**
         * Concrete class generated by Dagger. It receives the fragment through seedInstance before
         * build().
         */
        @Subcomponent.Builder
        abstract class MapARSubcomponentBuilder extends AndroidInjector.Builder<ArCityTourFragment> {
        }
    }
}
