/*
 * Registers a dagger-android injector for StickerOverlayActivity. Its subcomponent is built from
 * StickerOverlayModule, which is imported from the module package.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.StickerOverlayModule;
import com.cysavik.ui.overlay.activity.StickerOverlayActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = StickerOverlayBindingModule.StickerOverlaySubcomponent.class)
public abstract class StickerOverlayBindingModule {

  /**
   * Private so the abstract module is never instantiated.
   */
  private StickerOverlayBindingModule() {
  }

  /**
   * Binds the builder into the injector factory map under StickerOverlayActivity. A subclass of
   * the activity is not matched.
   */
  @Binds
  @IntoMap
  @ClassKey(StickerOverlayActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(StickerOverlaySubcomponent.StickerOverlaySubcomponentBuilder builder);

  /**
   * StickerOverlayModule supplies this graph's own bindings; everything else resolves from the
   * parent.
   */
  @Subcomponent(modules = StickerOverlayModule.class)
  public interface StickerOverlaySubcomponent extends AndroidInjector<StickerOverlayActivity> {
    /**
     * Generated builder; create(activity) seeds the activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class StickerOverlaySubcomponentBuilder
        extends AndroidInjector.Builder<StickerOverlayActivity> {
    }
  }
}
