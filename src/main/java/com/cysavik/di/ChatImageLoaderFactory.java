/*
 * Supplies ChatImageLoader instances from AppModule and throws a NullPointerException if the
 * provider returns null.
 */
package com.cysavik.di;

import com.cysavik.util.chat.ChatImageLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ChatImageLoaderFactory implements Factory<ChatImageLoader> {
    private final AppModule module;

    private ChatImageLoaderFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public ChatImageLoader get() {
        // This factory keeps no instance, so every get() runs the module's constructor call again.
        return Preconditions.checkNotNull(
                module.provideChatImageLoader(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ChatImageLoaderFactory create(AppModule module) {
        return new ChatImageLoaderFactory(module);
    }
}
