/*
 * Registers a dagger-android injector for PrepareUserActivity. Its subcomponent is built from
 * ChatterModule.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.ChatterModule;
import com.cysavik.ui.activity.signin.PrepareUserActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = PrepareUserBindingModule.PrepareUserSubcomponent.class)
public abstract class PrepareUserBindingModule {

  /**
   * Private because the module is never instantiated.
   */
  private PrepareUserBindingModule() {
  }

  /**
   * Binds the builder into the class-keyed factory map under PrepareUserActivity, so only that
   * exact class uses it.
   */
  @Binds
  @IntoMap
  @ClassKey(PrepareUserActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(PrepareUserSubcomponent.PrepareUserSubcomponentBuilder builder);

  /**
   * ChatterModule is the only module here; any dependency it does not bind must come from the
   * parent graph.
   */
  @Subcomponent(modules = ChatterModule.class)
  public interface PrepareUserSubcomponent extends AndroidInjector<PrepareUserActivity> {
    /**
     * Generated builder; create(activity) seeds the activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class PrepareUserSubcomponentBuilder
        extends AndroidInjector.Builder<PrepareUserActivity> {
    }
  }
}
