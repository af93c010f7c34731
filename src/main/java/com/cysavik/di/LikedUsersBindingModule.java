/*
 * Registers a dagger-android injector for LikedUsersActivity. Its subcomponent combines
 * LikedUsersModule with ProfileCoreModule into one graph.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.LikedUsersModule;
import com.cysavik.profile.presentation.ui.LikedUsersActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = LikedUsersBindingModule.LikedUsersSubcomponent.class)
public abstract class LikedUsersBindingModule {

  /**
   * Private because Dagger never creates this module.
   */
  private LikedUsersBindingModule() {
  }

  /**
   * Places the builder in the injector factory map under LikedUsersActivity.
   */
  @Binds
  @IntoMap
  @ClassKey(LikedUsersActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(LikedUsersSubcomponent.LikedUsersSubcomponentBuilder builder);

  /**
   * ProfileCoreModule is not imported, so it resolves from com.cysavik.di. Both modules share one
   * graph, and a type bound in both of them fails compilation.
   */
  @Subcomponent(modules = {LikedUsersModule.class, ProfileCoreModule.class})
  public interface LikedUsersSubcomponent extends AndroidInjector<LikedUsersActivity> {
    // Generated builder that seeds the activity and then builds the subcomponent.
    @Subcomponent.Builder
    abstract class LikedUsersSubcomponentBuilder
        extends AndroidInjector.Builder<LikedUsersActivity> {
    }
  }
}
