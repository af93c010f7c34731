/*
 * Registers an injector for ShowARViewImpl in the class-keyed factory map. Its subcomponent is
 * built from AggregateModule, which the ShowMoisheView subcomponent also installs.
 */
package com.cysavik.di;

import android.view.View;

import com.cysavik.ar.ShowARViewImpl;
import com.cysavik.di.ar.AggregateModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ShowARViewBindingModule.ShowARViewSubcomponent.class)
public abstract class ShowARViewBindingModule {

  /**
   * Private so this module is never instantiated.
   */
  private ShowARViewBindingModule() {
  }

  /**
   * Binds the builder under ShowARViewImpl. A subclass of that class finds no injector here.
   */
  @Binds
  @IntoMap
  @ClassKey(ShowARViewImpl.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ShowARViewSubcomponent.ShowARViewSubcomponentBuilder builder);

  /**
   * AggregateModule gets its own graph here, separate from the one in the ShowMoisheView
   * subcomponent.
   */
  @Subcomponent(modules = AggregateModule.class)
  public interface ShowARViewSubcomponent extends AndroidInjector<ShowARViewImpl> {
    /**
     * Generated builder that seeds the ShowARViewImpl instance and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class ShowARViewSubcomponentBuilder
        extends AndroidInjector.Builder<ShowARViewImpl> {
    }
  }
}
