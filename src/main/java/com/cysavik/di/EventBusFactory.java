/*
 * Supplies the EventBus from AppModule and checks that the module did not return null.
 */
package com.cysavik.di;

import de.greenrobot.event.EventBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EventBusFactory implements Factory<EventBus> {
  private final AppModule module;

  private EventBusFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public EventBus get() {
    // The module returns EventBus.getDefault(), so repeated calls yield the same bus.
    return Preconditions.checkNotNull(
        module.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static EventBusFactory create(AppModule module) {
    return new EventBusFactory(module);
  }
}
