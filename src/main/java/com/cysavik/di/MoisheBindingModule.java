/*
 * Registers a dagger-android injector for MoisheActivity. Its subcomponent is built from the same
 * MapModule that the ChinaMoishe subcomponent uses.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.MapModule;
import com.cysavik.ui.activity.MoisheActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = MoisheBindingModule.MoisheSubcomponent.class)
public abstract class MoisheBindingModule {

  /**
   * Private because this module is only read by Dagger.
   */
  private MoisheBindingModule() {
  }

  /**
   * Keys the builder by MoisheActivity in the injector factory map.
   */
  @Binds
  @IntoMap
  @ClassKey(MoisheActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(MoisheSubcomponent.MoisheSubcomponentBuilder builder);

  /**
   * MapModule is installed here as a separate instance of the graph, distinct from the ChinaMoishe
   * one.
   */
  @Subcomponent(modules = MapModule.class)
  public interface MoisheSubcomponent extends AndroidInjector<MoisheActivity> {
    /**
     * Generated builder; create(activity) seeds the activity and builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class MoisheSubcomponentBuilder
        extends AndroidInjector.Builder<MoisheActivity> {
    }
  }
}
