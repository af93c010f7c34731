/*
 * Builds a SocketNotificationManager from a SocketNotificationModule plus a StoryUpdatesManager
 * and a PushNotificationHandler. get() reads both dependencies from their providers at call time,
 * while the static proxy takes ready instances and a module directly. Either path rejects a null
 * result.
 */
package com.cysavik.di;

import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.service.messaging.PushNotificationHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SocketNotificationManagerFactory implements Factory<SocketNotificationManager> {
  /**
   * The fields are not final and the constructor is public, so the factory can be built with new
   * as well as through create.
   */
  private SocketNotificationModule module;

  private Provider<StoryUpdatesManager> storyUpdatesManagerProvider;

  private Provider<PushNotificationHandler> pushNotificationHandlerProvider;

  public SocketNotificationManagerFactory(
      SocketNotificationModule module,
      Provider<StoryUpdatesManager> storyUpdatesManagerProvider,
      Provider<PushNotificationHandler> pushNotificationHandlerProvider) {
    this.module = module;
    this.storyUpdatesManagerProvider = storyUpdatesManagerProvider;
    this.pushNotificationHandlerProvider = pushNotificationHandlerProvider;
  }

  public static SocketNotificationManagerFactory create(
      SocketNotificationModule module,
      Provider<StoryUpdatesManager> storyUpdatesManagerProvider,
      Provider<PushNotificationHandler> pushNotificationHandlerProvider) {
    return new SocketNotificationManagerFactory(
        module, storyUpdatesManagerProvider, pushNotificationHandlerProvider);
  }

  @Override
  public SocketNotificationManager get() {
    // Both providers are read on each call, story updates first, before the module creates a new
    // manager. The manager is never cached.
    return Preconditions.checkNotNull(
        module.provideSocketNotificationManager(
            storyUpdatesManagerProvider.get(), pushNotificationHandlerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Takes the dependencies as plain values, so nothing here is resolved lazily.
   */
  public static SocketNotificationManager proxyProvideSocketNotificationManager(
      SocketNotificationModule instance,
      StoryUpdatesManager storyUpdatesManager,
      PushNotificationHandler pushNotificationHandler) {
    return Preconditions.checkNotNull(
        instance.provideSocketNotificationManager(storyUpdatesManager, pushNotificationHandler),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
