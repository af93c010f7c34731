/*
 * Registers a dagger-android injector for StickerPackActivity. Its subcomponent is built from
 * AsyncTaskModule.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.AsyncTaskModule;
import com.cysavik.ui.activity.StickerPackActivity;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(subcomponents = StickerPackBindingModule.StickerPackSubcomponent.class)
public abstract class StickerPackBindingModule {

  /**
   * Private because Dagger never creates this module.
   */
  private StickerPackBindingModule() {
  }

  /**
   * Places the builder in the class-keyed factory map under StickerPackActivity, so only that
   * exact class is injected through it.
   */
  @Binds
  @IntoMap
  @ClassKey(StickerPackActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(StickerPackSubcomponent.StickerPackSubcomponentBuilder builder);

  /**
   * AsyncTaskModule is the only module here; other dependencies must come from the parent graph.
   */
  @Subcomponent(modules = AsyncTaskModule.class)
  public interface StickerPackSubcomponent extends AndroidInjector<StickerPackActivity> {
    /**
     * Generated builder that seeds the activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class StickerPackSubcomponentBuilder
        extends AndroidInjector.Builder<StickerPackActivity> {
    }
  }
}
