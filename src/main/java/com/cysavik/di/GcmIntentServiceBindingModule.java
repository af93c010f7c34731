/*
 * Registers a dagger-android injector for GcmIntentService. The subcomponent uses MessagingModule,
 * which TencentPushReceiverBindingModule also installs in its own, separate graph.
 */
package com.cysavik.di;

import android.app.Service;

import com.cysavik.di.services.MessagingModule;
import com.cysavik.service.messaging.GcmIntentService;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = GcmIntentServiceBindingModule.GcmIntentServiceSubcomponent.class)
public abstract class GcmIntentServiceBindingModule {

  /**
   * Private because Dagger only reads the abstract binding.
   */
  private GcmIntentServiceBindingModule() {
  }

  /**
   * Keys the builder by GcmIntentService in the factory map, so only that exact service class is
   * injected through it.
   */
  @Binds
  @IntoMap
  @ClassKey(GcmIntentService.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(GcmIntentServiceSubcomponent.GcmIntentServiceSubcomponentBuilder builder);

  /**
   * MessagingModule is the sole module here; other dependencies must come from the parent graph.
   */
  @Subcomponent(modules = MessagingModule.class)
  public interface GcmIntentServiceSubcomponent extends AndroidInjector<GcmIntentService> {
    /**
     * Generated builder; create(service) seeds the service and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class GcmIntentServiceSubcomponentBuilder
        extends AndroidInjector.Builder<GcmIntentService> {
    }
  }
}
