/*
 * Registers a dagger-android injector for ProfileChangingActivity. Its subcomponent joins
 * ProfilePresenterModule, which is imported from the module package, with two modules from this
 * package, so that the presenter and its dependencies resolve in one graph.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.ProfilePresenterModule;
import com.cysavik.profile.presentation.ui.ProfileChangingActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileChangingBindingModule.ProfileChangingSubcomponent.class)
public abstract class ProfileChangingBindingModule {

  /**
   * Private because the module holds only an abstract binding and is never instantiated.
   */
  private ProfileChangingBindingModule() {
  }

  /**
   * Adds the builder to the class-keyed factory map under ProfileChangingActivity, so only that
   * exact class is injected through it.
   */
  @Binds
  @IntoMap
  @ClassKey(ProfileChangingActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ProfileChangingSubcomponent.ProfileChangingSubcomponentBuilder builder);

  /**
   * ProfileModule and ProfileChangingDependenciesModule are not imported, so they resolve from
   * com.cysavik.di. A type bound in two of these modules fails compilation.
   */
  @Subcomponent(modules = {
      ProfilePresenterModule.class,
      ProfileModule.class,
      ProfileChangingDependenciesModule.class
  })
  public interface ProfileChangingSubcomponent extends AndroidInjector<ProfileChangingActivity> {
    // Generated builder; create(activity) seeds the activity, which makes it injectable into
    // bindings from all three modules, and then builds the subcomponent.
    @Subcomponent.Builder
    abstract class ProfileChangingSubcomponentBuilder
        extends AndroidInjector.Builder<ProfileChangingActivity> {
    }
  }
}
