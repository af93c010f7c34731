/*
 * Gives Dagger the CompressBitmapInteractor from EditorModule.provideEditorService and fails with
 * NullPointerException if that result is null.
 */
package com.cysavik.di2;

import com.telrorix.bitmap.CompressBitmapInteractor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EditorServiceFactory implements Factory {
    /**
     * There are no fields, so every create() returns this single shared instance.
     */
    private static final EditorServiceFactory INSTANCE = new EditorServiceFactory();

    public static EditorServiceFactory create() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return Preconditions.checkNotNull(EditorModule.provideEditorService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
