/*
 * Registers a dagger-android injector for MediaPreviewActivity. The map entry below leads to a
 * subcomponent built from SettingsModule.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.SettingsModule;
import com.cysavik.ui.activity.MediaPreviewActivity;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(subcomponents = MediaPreviewBindingModule.MediaPreviewSubcomponent.class)
public abstract class MediaPreviewBindingModule {

  /**
   * Private so Dagger never needs to instantiate this module.
   */
  private MediaPreviewBindingModule() {
  }

  /**
   * Adds the builder to the class-keyed factory map under MediaPreviewActivity. Lookup uses the
   * exact runtime class.
   */
  @Binds
  @IntoMap
  @ClassKey(MediaPreviewActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(MediaPreviewSubcomponent.MediaPreviewSubcomponentBuilder builder);

  /**
   * SettingsModule is the only module here; everything else the activity needs must come from the
   * parent graph.
   */
  @Subcomponent(modules = SettingsModule.class)
  public interface MediaPreviewSubcomponent extends AndroidInjector<MediaPreviewActivity> {
    /**
     * Generated builder that seeds the activity before building the subcomponent.
     */
    @Subcomponent.Builder
    abstract class MediaPreviewSubcomponentBuilder
        extends AndroidInjector.Builder<MediaPreviewActivity> {
    }
  }
}
