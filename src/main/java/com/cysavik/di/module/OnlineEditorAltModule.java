/*
 * Lets OnlineEditorFragment be injected by a subcomponent whose bindings come from
 * VideoEditorModule.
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

@Module(subcomponents = OnlineEditorAltModule.OnlineEditorAltSubcomponent.class)
public abstract class OnlineEditorAltModule {

  /**
   * Dagger reads this class only as annotations and never creates one.
   */
  private OnlineEditorAltModule() {}

  /**
   * Dagger rejects two map entries with the same class key in one component. So only one module
   * keyed on OnlineEditorFragment may be installed in a given component.
   */
  @Binds
  @IntoMap
  @ClassKey(OnlineEditorFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(OnlineEditorAltSubcomponent.OnlineEditorAltSubcomponentBuilder builder);

  /**
   * Each injection builds this subcomponent anew, seeded with the fragment.
   */
  @Subcomponent(modules = VideoEditorModule.class)
  public interface OnlineEditorAltSubcomponent extends AndroidInjector<OnlineEditorFragment> {
    @Subcomponent.Builder
    abstract class OnlineEditorAltSubcomponentBuilder extends AndroidInjector.Builder<OnlineEditorFragment> { }
  }

}
