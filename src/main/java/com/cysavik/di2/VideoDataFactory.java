/*
 * Supplies PhotoSaver to Dagger by taking a CacheDirHolder from the stored provider and passing it
 * to VideoEditorModule.provideVideoEditor.
 */
package com.cysavik.di2;

import com.cysavik.util.CacheDirHolder;
import com.pribelio.effects.PhotoSaver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VideoDataFactory implements Factory {
    private final Provider<CacheDirHolder> deviceInfoProvider;

    private VideoDataFactory(Provider<CacheDirHolder> deviceInfoProvider) {
        this.deviceInfoProvider = deviceInfoProvider;
    }

    public static VideoDataFactory create(Provider<CacheDirHolder> provider) {
        return new VideoDataFactory(provider);
    }

    /**
     * The holder is requested again on each call. A null PhotoSaver throws NullPointerException
     * with the message below.
     */
    @Override
    public final Object get() {
        return Preconditions.checkNotNull(VideoEditorModule.provideVideoEditor(this.deviceInfoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
