/*
 * Sets up dagger.android injection for StickersPanelFragment. Its subcomponent combines three
 * modules from two packages.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.telrorix.presentation.post_proc.stickers.StickersPanelFragment;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(subcomponents = StickersModule.StickersSubcomponent.class)
public abstract class StickersModule {

  /**
   * Never instantiated, because Dagger implements the abstract binding.
   */
  private StickersModule() {}

  /**
   * Keyed by StickersPanelFragment's class, so injecting that fragment resolves to this builder.
   */
  @Binds
  @IntoMap
  @ClassKey(StickersPanelFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(StickersSubcomponent.StickersSubcomponentBuilder builder);

  /**
   * The names are fully qualified because this class is itself called StickersModule and would
   * otherwise shadow di2.StickersModule.
   */
  @Subcomponent(modules = {com.cysavik.di2.StickersModule.class, com.cysavik.di2.GalleryFragmentModule.class, com.cysavik.di.StickerSearchFragmentModule.class})
  public interface StickersSubcomponent extends AndroidInjector<StickersPanelFragment> {
    @Subcomponent.Builder
    abstract class StickersSubcomponentBuilder extends AndroidInjector.Builder<StickersPanelFragment>  { }
  }
}
