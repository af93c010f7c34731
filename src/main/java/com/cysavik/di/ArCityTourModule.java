/*
 * Registers injection for ARExamineCityTourActivity. It declares a subcomponent built with
 * ArModule and binds that subcomponent's builder into Dagger's injector-factory map under the
 * activity's class. As a result, injecting that activity goes through this subcomponent.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.ar.ARExamineCityTourActivity;
import com.cysavik.di.module.ArModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ArCityTourModule.ArCityTourSubcomponent.class)
public abstract class ArCityTourModule {

    /**
     * Never instantiated; Dagger only reads the abstract binding and the subcomponent declaration.
     */
    private ArCityTourModule() {

    }

    @Subcomponent(modules = ArModule.class)
    public interface ArCityTourSubcomponent extends AndroidInjector<ARExamineCityTourActivity> {
        @Subcomponent.Builder
        abstract class ArCityTourSubcomponentBuilder extends AndroidInjector.Builder<ARExamineCityTourActivity> {
        }
    }

    @Binds
    @IntoMap
    @ClassKey(ARExamineCityTourActivity.class)
    abstract AndroidInjector.Factory<?> bindArCityTourBuilder(ArCityTourSubcomponent.ArCityTourSubcomponentBuilder builder);
}
