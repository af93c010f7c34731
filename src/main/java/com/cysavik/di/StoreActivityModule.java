/*
 * Registers, for dagger-android, how StoreActivity instances get injected. The subcomponent
 * builder is bound into the map of injector factories under the StoreActivity class key, and the
 * subcomponent installs StoreActivityProvidersModule for that activity's bindings.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.StoreActivityProvidersModule;
import com.cysavik.ui.activity.StoreActivity;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(subcomponents = StoreActivityModule.StoreActivitySubcomponent.class)
public abstract class StoreActivityModule {

    /**
     * Only abstract binding methods are declared, so no instance of this class is ever needed.
     */
    private StoreActivityModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(StoreActivity.class)
    abstract AndroidInjector.Factory<?> bindStoreActivityInjectorFactory(StoreActivitySubcomponent.StoreActivitySubcomponentBuilder builder);

    @Subcomponent(modules = {StoreActivityProvidersModule.class})
    public interface StoreActivitySubcomponent extends AndroidInjector<StoreActivity> {
        @Subcomponent.Builder
        abstract class StoreActivitySubcomponentBuilder extends AndroidInjector.Builder<StoreActivity> {
        }
    }
}
