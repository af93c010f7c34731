/*
 * Registers a dagger-android injector for ChinaMoisheActivity. Its subcomponent is built from
 * MapModule, which MoisheBindingModule also installs in its own, separate graph.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.MapModule;
import com.cysavik.ui.activity.ChinaMoisheActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ChinaMoisheBindingModule.ChinaMoisheSubcomponent.class)
public abstract class ChinaMoisheBindingModule {

  /**
   * Private because the module is only read by Dagger, never instantiated.
   */
  private ChinaMoisheBindingModule() {
  }

  /**
   * Binds the builder into the class-keyed factory map under ChinaMoisheActivity.
   */
  @Binds
  @IntoMap
  @ClassKey(ChinaMoisheActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ChinaMoisheSubcomponent.ChinaMoisheSubcomponentBuilder builder);

  /**
   * MapModule supplies this subcomponent's own bindings; parent bindings stay visible.
   */
  @Subcomponent(modules = MapModule.class)
  public interface ChinaMoisheSubcomponent extends AndroidInjector<ChinaMoisheActivity> {
    /**
     * Generated builder; create(activity) seeds the activity and builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class ChinaMoisheSubcomponentBuilder
        extends AndroidInjector.Builder<ChinaMoisheActivity> {
    }
  }
}
