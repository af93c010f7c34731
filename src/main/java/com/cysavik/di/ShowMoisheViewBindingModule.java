/*
 * Registers an injector for ShowMoisheView in the class-keyed factory map. Its subcomponent uses
 * the same AggregateModule as the ShowARView subcomponent.
 */
package com.cysavik.di;

import android.view.View;

import com.cysavik.ar.ShowMoisheView;
import com.cysavik.di.ar.AggregateModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ShowMoisheViewBindingModule.ShowMoisheViewSubcomponent.class)
public abstract class ShowMoisheViewBindingModule {

  /**
   * Private because the module is only read by Dagger.
   */
  private ShowMoisheViewBindingModule() {
  }

  /**
   * Keys the builder by ShowMoisheView. The map is searched by exact runtime class, so subclasses
   * are not matched.
   */
  @Binds
  @IntoMap
  @ClassKey(ShowMoisheView.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ShowMoisheViewSubcomponent.ShowMoisheViewSubcomponentBuilder builder);

  /**
   * AggregateModule is installed here as its own graph, independent of the ShowARView one.
   */
  @Subcomponent(modules = AggregateModule.class)
  public interface ShowMoisheViewSubcomponent extends AndroidInjector<ShowMoisheView> {
    /**
     * Generated builder that seeds the ShowMoisheView instance and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class ShowMoisheViewSubcomponentBuilder
        extends AndroidInjector.Builder<ShowMoisheView> {
    }
  }
}
