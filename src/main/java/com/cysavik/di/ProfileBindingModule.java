/*
 * Registers a dagger-android injector for ProfileActivity. Its subcomponent combines
 * ChatterBaseModule with five profile modules (settings, stats, view, header and menu) in one
 * graph seeded with the activity.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.ChatterBaseModule;
import com.cysavik.ui.activity.ProfileActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileBindingModule.ProfileSubcomponent.class)
public abstract class ProfileBindingModule {

  /**
   * Private because Dagger never constructs this module.
   */
  private ProfileBindingModule() {
  }

  /**
   * Keys the builder by ProfileActivity in the multibound factory map. An instance of a subclass
   * finds no entry.
   */
  @Binds
  @IntoMap
  @ClassKey(ProfileActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ProfileSubcomponent.ProfileSubcomponentBuilder builder);

  /**
   * The five profile modules are named by full package path. All six modules share one graph, so a
   * type bound in two of them fails compilation.
   */
  @Subcomponent(modules = {ChatterBaseModule.class, com.cysavik.di.module.ProfileSettingsModule.class,
      com.cysavik.di.module.ProfileStatsModule.class, com.cysavik.di.module.ProfileViewModule.class, com.cysavik.di.module.ProfileHeaderModule.class, com.cysavik.di.module.ProfileMenuModule.class})
  public interface ProfileSubcomponent extends AndroidInjector<ProfileActivity> {
    // Generated builder; it seeds the activity and then builds the subcomponent.
    @Subcomponent.Builder
    abstract class ProfileSubcomponentBuilder
        extends AndroidInjector.Builder<ProfileActivity> {
    }
  }
}
