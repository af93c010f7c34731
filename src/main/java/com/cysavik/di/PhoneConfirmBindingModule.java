/*
 * Registers a dagger-android injector for PhoneConfirmActivity. Its subcomponent is built from the
 * same DomainModule as the PhoneAuth one.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.DomainModule;
import com.cysavik.ui.activity.signin.PhoneConfirmActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = PhoneConfirmBindingModule.PhoneConfirmSubcomponent.class)
public abstract class PhoneConfirmBindingModule {

  /**
   * Private because Dagger only reads this module's abstract binding.
   */
  private PhoneConfirmBindingModule() {
  }

  /**
   * Adds the builder to the factory map under PhoneConfirmActivity. Lookup uses the exact runtime
   * class, so subclasses are not matched.
   */
  @Binds
  @IntoMap
  @ClassKey(PhoneConfirmActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(PhoneConfirmSubcomponent.PhoneConfirmSubcomponentBuilder builder);

  /**
   * Each injection builds a fresh subcomponent from DomainModule, independent of the PhoneAuth
   * graph.
   */
  @Subcomponent(modules = DomainModule.class)
  public interface PhoneConfirmSubcomponent extends AndroidInjector<PhoneConfirmActivity> {
    /**
     * Generated builder that seeds the activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class PhoneConfirmSubcomponentBuilder
        extends AndroidInjector.Builder<PhoneConfirmActivity> {
    }
  }
}
