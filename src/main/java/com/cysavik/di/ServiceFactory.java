/*
 * Produces the MessageSender for Dagger through NetworkModule.provideMessageSender. Because that
 * is an instance method, the factory keeps the module object along with providers for the
 * ApiService and a ScheduledExecutorService.
 */
package com.cysavik.di;

import com.cysavik.api.ApiService;
import com.cysavik.service.MessageSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class ServiceFactory implements Factory<MessageSender> {
  private NetworkModule module;

  private Provider<ApiService> apiProvider;

  private Provider<ScheduledExecutorService> executorProvider;

  public ServiceFactory(NetworkModule module,
      Provider<ApiService> apiProvider,
      Provider<ScheduledExecutorService> executorProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final MessageSender get() {
    // Both providers are read on each call, the ApiService first, and a null sender throws
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideMessageSender(apiProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Proxies a call to {@link NetworkModule#provideMessageSender}. */
  public static MessageSender provideService(NetworkModule instance,
      ApiService api,
      ScheduledExecutorService executorService) {
    // This static counterpart needs the module instance passed in, in addition to the two
    // dependencies.
    return Preconditions.checkNotNull(instance.provideMessageSender(api, executorService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
