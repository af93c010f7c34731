/*
 * Registers a dagger-android injector for the broadcast receiver TencentPushReceiver. Its
 * subcomponent is built from MessagingModule, the same module the GcmIntentService subcomponent
 * uses.
 */
package com.cysavik.di;

import android.content.BroadcastReceiver;

import com.cysavik.di.services.MessagingModule;
import com.cysavik.tencent.TencentPushReceiver;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = TencentPushReceiverBindingModule.TencentPushReceiverSubcomponent.class)
public abstract class TencentPushReceiverBindingModule {

  /**
   * Private because the module holds only an abstract binding and is never instantiated.
   */
  private TencentPushReceiverBindingModule() {
  }

  /**
   * Keys the builder by TencentPushReceiver in the factory map. Lookup uses the receiver's exact
   * runtime class.
   */
  @Binds
  @IntoMap
  @ClassKey(TencentPushReceiver.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(TencentPushReceiverSubcomponent.TencentPushReceiverSubcomponentBuilder builder);

  /**
   * MessagingModule gets its own graph here, independent of the GcmIntentService subcomponent.
   */
  @Subcomponent(modules = MessagingModule.class)
  public interface TencentPushReceiverSubcomponent extends AndroidInjector<TencentPushReceiver> {
    /**
     * Generated builder; create(receiver) seeds the receiver and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class TencentPushReceiverSubcomponentBuilder
        extends AndroidInjector.Builder<TencentPushReceiver> {
    }
  }
}
