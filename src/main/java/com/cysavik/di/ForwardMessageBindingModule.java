/*
 * Registers a dagger-android injector for ForwardMessageActivity. Its subcomponent combines
 * CommonModule with FragmentModule, both taken from the module package.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.CommonModule;
import com.cysavik.ui.activity.ForwardMessageActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ForwardMessageBindingModule.ForwardMessageSubcomponent.class)
public abstract class ForwardMessageBindingModule {

  /**
   * Private; the module is never instantiated because it declares only an abstract binding.
   */
  private ForwardMessageBindingModule() {
  }

  /**
   * Adds this builder to the class-keyed injector factory map under ForwardMessageActivity.
   */
  @Binds
  @IntoMap
  @ClassKey(ForwardMessageActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ForwardMessageSubcomponent.ForwardMessageSubcomponentBuilder builder);

  /**
   * Both modules feed one graph seeded with the activity, so a type bound in both of them fails
   * compilation.
   */
  @Subcomponent(modules = {CommonModule.class, com.cysavik.di.module.FragmentModule.class})
  public interface ForwardMessageSubcomponent extends AndroidInjector<ForwardMessageActivity> {
    // Generated builder that seeds the activity and builds the subcomponent.
    @Subcomponent.Builder
    abstract class ForwardMessageSubcomponentBuilder
        extends AndroidInjector.Builder<ForwardMessageActivity> {
    }
  }
}
