/*
 * Registers the dagger.android injector for ARChinaCityTourFragment. The @Binds method puts the
 * subcomponent builder into the multibound injector map under the fragment's class key. Injection
 * looks up that key, builds a CityTourSubcomponent seeded with the fragment, and injects it from
 * MapScreenModule plus the parent's bindings.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di.feature.MapScreenModule;
import com.cysavik.map.ui.ARChinaCityTourFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ChinaCityTourModule.CityTourSubcomponent.class)
public abstract class ChinaCityTourModule {
    /**
     * Holds only abstract bindings, so the module is never instantiated.
     */
    private ChinaCityTourModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ARChinaCityTourFragment.class)
    abstract AndroidInjector.Factory<?> bindCityTourInjector(CityTourSubcomponent.CityTourSubcomponentBuilder builder);

    @Subcomponent(modules = MapScreenModule.class)
    public interface CityTourSubcomponent extends AndroidInjector<ARChinaCityTourFragment> {
        /**
         * Dagger generates the concrete builder; AndroidInjector.Builder.create seeds the fragment
         * and then calls build().
         */
        @Subcomponent.Builder
        abstract class CityTourSubcomponentBuilder extends AndroidInjector.Builder<ARChinaCityTourFragment> {
        }
    }
}
