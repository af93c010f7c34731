/*
 * Registers a dagger-android injector for InviteActivity, with a subcomponent built from
 * InviteModule.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.InviteModule;
import com.cysavik.ui.activity.invite.InviteActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = InviteBindingModule.InviteSubcomponent.class)
public abstract class InviteBindingModule {

  /**
   * Private so the abstract module is never instantiated.
   */
  private InviteBindingModule() {
  }

  /**
   * Binds the builder into the class-keyed factory map under InviteActivity. A subclass of that
   * activity would not be matched.
   */
  @Binds
  @IntoMap
  @ClassKey(InviteActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(InviteSubcomponent.InviteSubcomponentBuilder builder);

  /**
   * InviteModule adds the activity-specific bindings on top of what the parent graph provides.
   */
  @Subcomponent(modules = InviteModule.class)
  public interface InviteSubcomponent extends AndroidInjector<InviteActivity> {
    /**
     * Generated builder; it seeds the activity instance and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class InviteSubcomponentBuilder
        extends AndroidInjector.Builder<InviteActivity> {
    }
  }
}
