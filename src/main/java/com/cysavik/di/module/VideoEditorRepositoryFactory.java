/*
 * Stateless factory for SoundListLoader. create() returns the single eagerly built INSTANCE every
 * time, and each get() calls EditorModule.provideVideoEditorRepository, which builds a new loader
 * on the application's common pool.
 */
package com.cysavik.di.module;

import com.pribelio.effects.SoundListLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VideoEditorRepositoryFactory implements Factory<SoundListLoader> {
    private static final VideoEditorRepositoryFactory INSTANCE = new VideoEditorRepositoryFactory();

    public static VideoEditorRepositoryFactory create() {
        return INSTANCE;
    }


    @Override
    public SoundListLoader get() {
        // A null loader throws NullPointerException with this message instead of being injected.
        return Preconditions
                .checkNotNull(EditorModule.provideVideoEditorRepository(),
                        "Cannot return null from a non-@Nullable @Provides method");
    }
}
