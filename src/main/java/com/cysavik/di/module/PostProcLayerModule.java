/*
 * Gives PostProcessingFragment a dagger.android injector, backed by a subcomponent that uses
 * RecordModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.telrorix.presentation.post_proc.PostProcessingFragment;
import com.cysavik.di2.RecordModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = PostProcLayerModule.PostProcLayerSubcomponent.class)
public abstract class PostProcLayerModule {

  /**
   * Kept private because Dagger only reads the annotations here.
   */
  private PostProcLayerModule() {}

  /**
   * This entry is keyed by PostProcessingFragment's class, which is how dagger.android finds the
   * builder when that fragment is injected.
   */
  @Binds
  @IntoMap
  @ClassKey(PostProcessingFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(PostProcLayerSubcomponent.PostProcLayerSubcomponentBuilder builder);

  /**
   * A new subcomponent is built for each fragment it injects, seeded with that fragment.
   */
  @Subcomponent(modules = {RecordModule.class})
  public interface PostProcLayerSubcomponent extends AndroidInjector<PostProcessingFragment> {
    @Subcomponent.Builder
    abstract class PostProcLayerSubcomponentBuilder extends AndroidInjector.Builder<PostProcessingFragment> {}
  }

}
