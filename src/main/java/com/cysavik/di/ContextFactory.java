/*
 * Supplies the application Context by passing the CysavikApp from its provider to
 * AppModule.provideContext, which returns the app itself.
 */
package com.cysavik.di;

import android.content.Context;

import com.cysavik.app.CysavikApp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextFactory implements Factory<Context> {
  private final AppModule module;

  private final Provider<CysavikApp> appProvider;

  private ContextFactory(AppModule module, Provider<CysavikApp> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public Context get() {
    // The app provider is read anew on each get(). The Context returned is that same app object,
    // so a null app fails this check.
    return Preconditions.checkNotNull(
        module.provideContext(appProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ContextFactory create(AppModule module, Provider<CysavikApp> appProvider) {
    return new ContextFactory(module, appProvider);
  }
}
