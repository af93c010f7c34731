/*
 * Registers a dagger-android injector for CallService, keyed by its class, with a subcomponent
 * built from BaseModule alone.
 */
package com.cysavik.di;

import android.app.Service;

import com.cysavik.di.services.BaseModule;
import com.dalromex.service.CallService;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = CallServiceBindingModule.CallServiceSubcomponent.class)
public abstract class CallServiceBindingModule {

  /**
   * Private so the abstract module is never instantiated.
   */
  private CallServiceBindingModule() {
  }

  /**
   * Adds the builder to the class-keyed factory map, so that injecting a CallService instance goes
   * through this subcomponent.
   */
  @Binds
  @IntoMap
  @ClassKey(CallService.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(CallServiceSubcomponent.CallServiceSubcomponentBuilder builder);

  /**
   * Only BaseModule is installed here; bindings it lacks must come from the parent graph.
   */
  @Subcomponent(modules = BaseModule.class)
  public interface CallServiceSubcomponent extends AndroidInjector<CallService> {
    /**
     * Generated builder; create(service) seeds the service and builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class CallServiceSubcomponentBuilder
        extends AndroidInjector.Builder<CallService> {
    }
  }
}
