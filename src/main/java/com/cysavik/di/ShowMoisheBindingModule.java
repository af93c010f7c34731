/*
 * Registers a dagger-android injector for ShowMoisheActivity. Its subcomponent is built from
 * ShowMoisheModule.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.ar.ShowMoisheActivity;
import com.cysavik.di.module.ShowMoisheModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ShowMoisheBindingModule.ShowMoisheSubcomponent.class)
public abstract class ShowMoisheBindingModule {

  /**
   * Private because Dagger never instantiates a module that declares only an abstract binding.
   */
  private ShowMoisheBindingModule() {
  }

  /**
   * Adds the builder to the class-keyed factory map under ShowMoisheActivity.
   */
  @Binds
  @IntoMap
  @ClassKey(ShowMoisheActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ShowMoisheSubcomponent.ShowMoisheSubcomponentBuilder builder);

  /**
   * ShowMoisheModule is the only module; dependencies it does not bind must come from the parent
   * graph.
   */
  @Subcomponent(modules = ShowMoisheModule.class)
  public interface ShowMoisheSubcomponent extends AndroidInjector<ShowMoisheActivity> {
    /**
     * Generated builder; create(activity) seeds the activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class ShowMoisheSubcomponentBuilder
        extends AndroidInjector.Builder<ShowMoisheActivity> {
    }
  }
}
