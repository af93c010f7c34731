/*
 * Registers a dagger-android injector for NavigationActivity. It has the largest subcomponent in
 * this package: map, editor base, profile, map and AR fragment modules, several profile fragment
 * modules, ChinaCityTourModule and ControlPanelModule, all in one graph seeded with the activity.
 * Adding a binding to any of these modules can clash with another one in the set.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.ar.EditorBaseModule;
import com.cysavik.di.module.MapARFragmentModule;
import com.cysavik.di.module.MapBaseModule;
import com.cysavik.di.module.MapFragmentModule;
import com.cysavik.ui.activity.NavigationActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = NavigationBindingModule.NavigationSubcomponent.class)
public abstract class NavigationBindingModule {

  /**
   * Private because Dagger never instantiates this module.
   */
  private NavigationBindingModule() {
  }

  /**
   * Binds the builder into the class-keyed factory map under NavigationActivity. A subclass of the
   * activity would find no injector here.
   */
  @Binds
  @IntoMap
  @ClassKey(NavigationActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(NavigationSubcomponent.NavigationSubcomponentBuilder builder);

  /**
   * ProfileModule is not imported, so it resolves from com.cysavik.di. All three modules share one
   * graph, so duplicate bindings fail compilation.
   */
  @Subcomponent(modules = {
      MapBaseModule.class,
      EditorBaseModule.class,
      ProfileModule.class,
      MapFragmentModule.class,
      MapARFragmentModule.class,
      com.cysavik.di.module.ProfileFragmentModule.class, com.cysavik.di.module.ChinaCityTourModule.class,
      com.cysavik.di.module.ProfileListModule.class, com.cysavik.di.module.ProfileAlbumModule.class, com.cysavik.di.module.ProfileDetailModule.class, com.cysavik.di.module.ProfileGridModule.class,
      com.cysavik.di.ar.ControlPanelModule.class
  })
  public interface NavigationSubcomponent extends AndroidInjector<NavigationActivity> {
    // Generated builder; create(activity) seeds the activity and then builds this twelve-module
    // subcomponent.
    @Subcomponent.Builder
    abstract class NavigationSubcomponentBuilder
        extends AndroidInjector.Builder<NavigationActivity> {
    }
  }
}
