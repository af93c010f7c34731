/*
 * Lets Dagger obtain the NotificationManager from a NotificationModule instance. Because that
 * provider method is not static, the factory keeps the module object and a Context provider.
 */
package com.cysavik.di;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NotificationManagerFactory implements Factory<NotificationManager> {
    private final NotificationModule module;

    private final Provider<Context> contextProvider;

    private NotificationManagerFactory(NotificationModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public final NotificationManager get() {
        // Calls the module on every get(), which also repeats the channel setup. Any @Singleton
        // caching has to come from whatever wraps this factory.
        return Preconditions.checkNotNull(
                module.provideNotificationManager(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static NotificationManagerFactory create(NotificationModule module, Provider<Context> contextProvider) {
        return new NotificationManagerFactory(module, contextProvider);
    }
}
