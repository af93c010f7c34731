/*
 * Provides OnlineEditorFragment's injector as a subcomponent configured with VideoEditorModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.VideoEditorModule;
import com.pribelio.presentation.onlineeditor.OnlineEditorFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = OnlineEditorExtraModule.OnlineEditorExtraSubcomponent.class)
public abstract class OnlineEditorExtraModule {

  /**
   * The class is never instantiated, because Dagger implements the abstract binding.
   */
  private OnlineEditorExtraModule() {}

  /**
   * Dagger permits one entry per class key in a component. This module and any other module keyed
   * on OnlineEditorFragment cannot share a component.
   */
  @Binds
  @IntoMap
  @ClassKey(OnlineEditorFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(OnlineEditorExtraSubcomponent.OnlineEditorExtraSubcomponentBuilder builder);

  /**
   * A separate subcomponent is created for each fragment injected, carrying that fragment as a
   * seeded instance.
   */
  @Subcomponent(modules = VideoEditorModule.class)
  public interface OnlineEditorExtraSubcomponent extends AndroidInjector<OnlineEditorFragment> {
    @Subcomponent.Builder
    abstract class OnlineEditorExtraSubcomponentBuilder extends AndroidInjector.Builder<OnlineEditorFragment> { }
  }

}
