/*
 * Supplies EditorEngine by delegating each get to provideEditorEngine on the EditorModule instance
 * passed to create, and throws NullPointerException if that returns null.
 */
package com.cysavik.di.profile;

import com.telrorix.engine.EditorEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EditorEngineFactory implements Factory<EditorEngine> {
    /**
     * Must be non-null, or get fails when it calls the module method.
     */
    private final EditorModule module;

    private EditorEngineFactory(EditorModule module) {
        this.module = module;
    }

    public static EditorEngineFactory create(EditorModule module) {
        return new EditorEngineFactory(module);
    }

    @Override
    public final EditorEngine get() {
        return Preconditions.checkNotNull(module.provideEditorEngine(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
