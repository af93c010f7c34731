/*
 * Registers a dagger.android injector for VideoEditorFragment, which is built as a subcomponent
 * from ClipListModule's bindings.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.ClipListModule;
import com.pribelio.presentation.onlineeditor.VideoEditorFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = OnlineEditorBackupModule.OnlineEditorBackupSubcomponent.class)
public abstract class OnlineEditorBackupModule {

  /**
   * Kept private since the class only carries annotations for Dagger.
   */
  private OnlineEditorBackupModule() {}

  /**
   * Within any one component, the VideoEditorFragment class key may appear only once. Installing
   * this module beside another module keyed on that class fails at compile time.
   */
  @Binds
  @IntoMap
  @ClassKey(VideoEditorFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(OnlineEditorBackupSubcomponent.OnlineEditorBackupSubcomponentBuilder builder);

  /**
   * The fragment instance is seeded into each new subcomponent before injection.
   */
  @Subcomponent(modules = ClipListModule.class)
  public interface OnlineEditorBackupSubcomponent extends AndroidInjector<VideoEditorFragment> {
    @Subcomponent.Builder
    abstract class OnlineEditorBackupSubcomponentBuilder extends AndroidInjector.Builder<VideoEditorFragment> { }
  }
}
