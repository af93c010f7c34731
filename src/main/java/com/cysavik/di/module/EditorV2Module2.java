/*
 * Registers EditorV2Fragment with dagger.android, which injects it through a subcomponent that
 * uses MapModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.MapModule;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = EditorV2Module2.EditorV2Subcomponent.class)
public abstract class EditorV2Module2 {
  /**
   * Never instantiated, because Dagger generates the abstract binding below.
   */
  private EditorV2Module2() {}

  /**
   * Keyed on EditorV2Fragment's class, this entry is how dagger.android finds the builder for that
   * fragment.
   */
  @Binds
  @IntoMap
  @ClassKey(EditorV2Fragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(EditorV2Subcomponent.EditorV2SubcomponentBuilder builder);

  /**
   * A new subcomponent is built for each EditorV2Fragment it injects.
   */
  @Subcomponent(modules = {MapModule.class})
  public interface EditorV2Subcomponent extends AndroidInjector<EditorV2Fragment> {
    @Subcomponent.Builder
    abstract class EditorV2SubcomponentBuilder extends AndroidInjector.Builder<EditorV2Fragment> { }
  }
}
