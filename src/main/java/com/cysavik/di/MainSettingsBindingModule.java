/*
 * Registers a dagger-android injector for MainSettingsActivity. Its subcomponent gathers the
 * settings module, a profile privacy module and a share fragment module into one graph.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.MainSettingsModule;
import com.cysavik.ui.activity.MainSettingsActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = MainSettingsBindingModule.MainSettingsSubcomponent.class)
public abstract class MainSettingsBindingModule {

  /**
   * Private because the module holds only an abstract binding and is never instantiated.
   */
  private MainSettingsBindingModule() {
  }

  /**
   * Keys the builder by MainSettingsActivity in the multibound factory map, so only that exact
   * class is matched.
   */
  @Binds
  @IntoMap
  @ClassKey(MainSettingsActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(MainSettingsSubcomponent.MainSettingsSubcomponentBuilder builder);

  /**
   * The last two modules are named by full package path. All three share one graph, so duplicate
   * bindings among them fail compilation.
   */
  @Subcomponent(modules = {MainSettingsModule.class, com.cysavik.di.module.ProfilePrivacyModule.class, com.cysavik.di.module.ShareFragmentAltModule.class})
  public interface MainSettingsSubcomponent extends AndroidInjector<MainSettingsActivity> {
    // Generated builder; create(activity) seeds the activity and then builds the subcomponent.
    @Subcomponent.Builder
    abstract class MainSettingsSubcomponentBuilder
        extends AndroidInjector.Builder<MainSettingsActivity> {
    }
  }
}
