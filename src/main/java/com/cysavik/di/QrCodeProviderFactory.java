/*
 * Gives Dagger a QrCodeGenerator by reading an executor from its provider and passing it to
 * ProfileModule.provideQrCodeProvider. The static create does the same with an executor already in
 * hand.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.qrcode.encoding.QrCodeGenerator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class QrCodeProviderFactory implements Factory<QrCodeGenerator> {
  private Provider<NamedThreadPoolExecutor> executorProvider;

  public QrCodeProviderFactory(Provider<NamedThreadPoolExecutor> executorProvider) {
    this.executorProvider = executorProvider;
  }

  @Override
  public final QrCodeGenerator get() {
    // A new generator is built on each call, and a null result throws NullPointerException with
    // the message below.
    return Preconditions.checkNotNull(
        ProfileModule.provideQrCodeProvider(executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Proxies a call to {@link ProfileModule#provideQrCodeProvider}. */
  public static QrCodeGenerator create(NamedThreadPoolExecutor executor) {
    return Preconditions.checkNotNull(
        ProfileModule.provideQrCodeProvider(executor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
