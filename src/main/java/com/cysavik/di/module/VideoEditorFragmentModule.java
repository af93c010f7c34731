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

/**
 * This declares the subcomponent that injects VideoEditorFragment using the bindings from
 * ClipListModule.
 */
@Module(subcomponents = VideoEditorFragmentModule.OnlineEditorSubcomponent.class)
public abstract class VideoEditorFragmentModule {

  /**
   * The constructor is private because the module only declares bindings and is never
   * instantiated.
   */
  private VideoEditorFragmentModule() {}

  /**
   * The subcomponent builder is exposed as the injector factory for Fragment.
   */
  @Binds
  @IntoMap
  @ClassKey(VideoEditorFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(OnlineEditorSubcomponent.OnlineEditorSubcomponentBuilder builder);

  @Subcomponent(modules = ClipListModule.class)
  public interface OnlineEditorSubcomponent extends AndroidInjector<VideoEditorFragment> {
    @Subcomponent.Builder
    abstract class OnlineEditorSubcomponentBuilder extends AndroidInjector.Builder<VideoEditorFragment> { }
  }

}
