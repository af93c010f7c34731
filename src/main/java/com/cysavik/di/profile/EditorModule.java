/*
 * Dagger module that binds one singleton EditorEngine and one singleton EditorConfig built around
 * it.
 */
package com.cysavik.di.profile;

import com.telrorix.engine.EditorConfig;
import com.telrorix.engine.EditorEngine;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public final class EditorModule {

    @Provides
    @Singleton
    public EditorEngine provideEditorEngine() {
        return new EditorEngine();
    }

    @Provides
    @Singleton
    public EditorConfig provideEditorSession(final EditorEngine editorEngine) {
        return new EditorConfig(editorEngine);
    }
}
