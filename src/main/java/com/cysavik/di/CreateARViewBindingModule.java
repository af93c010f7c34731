/*
 * Registers an injector for CreateARViewImpl in the same class-keyed factory map that the activity
 * injectors use. Its subcomponent is built from ArModule.
 */
package com.cysavik.di;

import android.view.View;

import com.cysavik.ar.CreateARViewImpl;
import com.cysavik.di.ar.ArModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = CreateARViewBindingModule.CreateARViewSubcomponent.class)
public abstract class CreateARViewBindingModule {

  /**
   * Private; the module exists only for Dagger to read its abstract binding.
   */
  private CreateARViewBindingModule() {
  }

  /**
   * Keys the builder by CreateARViewImpl. The map is looked up by exact runtime class, so
   * subclasses are not matched.
   */
  @Binds
  @IntoMap
  @ClassKey(CreateARViewImpl.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(CreateARViewSubcomponent.CreateARViewSubcomponentBuilder builder);

  /**
   * ArModule is the only module here; its bindings join those of the parent graph.
   */
  @Subcomponent(modules = ArModule.class)
  public interface CreateARViewSubcomponent extends AndroidInjector<CreateARViewImpl> {
    /**
     * Generated builder; create(instance) seeds the CreateARViewImpl instance and then builds the
     * subcomponent.
     */
    @Subcomponent.Builder
    abstract class CreateARViewSubcomponentBuilder
        extends AndroidInjector.Builder<CreateARViewImpl> {
    }
  }
}
