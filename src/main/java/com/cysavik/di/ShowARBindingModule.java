/*
 * Registers a dagger-android injector for ShowARActivity. Its subcomponent is built from
 * ShowARModule.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.ar.ShowARActivity;
import com.cysavik.di.module.ShowARModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ShowARBindingModule.ShowARSubcomponent.class)
public abstract class ShowARBindingModule {

  /**
   * Private because the module is only read by Dagger.
   */
  private ShowARBindingModule() {
  }

  /**
   * Keys the builder by ShowARActivity in the injector factory map, so lookup matches only that
   * exact class.
   */
  @Binds
  @IntoMap
  @ClassKey(ShowARActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ShowARSubcomponent.ShowARSubcomponentBuilder builder);

  /**
   * ShowARModule adds the activity's own bindings on top of the parent graph.
   */
  @Subcomponent(modules = ShowARModule.class)
  public interface ShowARSubcomponent extends AndroidInjector<ShowARActivity> {
    /**
     * Generated builder; create(activity) seeds the activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class ShowARSubcomponentBuilder
        extends AndroidInjector.Builder<ShowARActivity> {
    }
  }
}
