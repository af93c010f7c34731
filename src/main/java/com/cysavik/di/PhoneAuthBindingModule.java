/*
 * Registers a dagger-android injector for PhoneAuthActivity. The subcomponent uses DomainModule,
 * which PhoneConfirmBindingModule also installs.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.DomainModule;
import com.cysavik.ui.activity.signin.PhoneAuthActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = PhoneAuthBindingModule.PhoneAuthSubcomponent.class)
public abstract class PhoneAuthBindingModule {

  /**
   * Private so this abstract module is never instantiated.
   */
  private PhoneAuthBindingModule() {
  }

  /**
   * Keys the builder by PhoneAuthActivity in the class-keyed injector factory map.
   */
  @Binds
  @IntoMap
  @ClassKey(PhoneAuthActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(PhoneAuthSubcomponent.PhoneAuthSubcomponentBuilder builder);

  /**
   * DomainModule builds a graph of its own here, separate from the one in the PhoneConfirm
   * subcomponent.
   */
  @Subcomponent(modules = DomainModule.class)
  public interface PhoneAuthSubcomponent extends AndroidInjector<PhoneAuthActivity> {
    /**
     * Generated builder; create(activity) seeds the activity and builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class PhoneAuthSubcomponentBuilder
        extends AndroidInjector.Builder<PhoneAuthActivity> {
    }
  }
}
