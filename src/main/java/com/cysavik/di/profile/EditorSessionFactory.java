/*
 * Supplies EditorConfig: each get takes an EditorEngine from engineProvider and passes it to
 * EditorModule.provideEditorSession on the stored module. The factory keeps nothing between calls,
 * so it makes no single-instance guarantee itself.
 */
package com.cysavik.di.profile;

import com.telrorix.engine.EditorConfig;
import com.telrorix.engine.EditorEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EditorSessionFactory implements Factory<EditorConfig> {
  private final EditorModule module;

  private final Provider<EditorEngine> engineProvider;

  private EditorSessionFactory(EditorModule module, Provider<EditorEngine> engineProvider) {
    this.module = module;
    this.engineProvider = engineProvider;
  }

  public static EditorSessionFactory create(EditorModule module, Provider<EditorEngine> engineProvider) {
    return new EditorSessionFactory(module, engineProvider);
  }

  @Override
  public final EditorConfig get() {
    // The engine is fetched before the module call, and a null config throws NullPointerException.
    return Preconditions.checkNotNull(module.provideEditorSession(engineProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
