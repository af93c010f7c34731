/*
 * Registers a dagger-android injector for ShareChatterChooserActivity. Its subcomponent installs
 * only ShareFragmentModule, so any fragment injectors that module contributes sit below this
 * activity's graph.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.ar.share.ShareChatterChooserActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(
    subcomponents = ShareChatterChooserBindingModule.ShareChatterChooserSubcomponent.class
)
public abstract class ShareChatterChooserBindingModule {

  /**
   * Private because this module is never instantiated.
   */
  private ShareChatterChooserBindingModule() {
  }

  /**
   * Adds the builder to the class-keyed factory map under ShareChatterChooserActivity. Only an
   * instance of exactly that class is injected through this entry.
   */
  @Binds
  @IntoMap
  @ClassKey(ShareChatterChooserActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(
      ShareChatterChooserSubcomponent.ShareChatterChooserSubcomponentBuilder builder);

  /**
   * The ShareFragment injector is installed here, and parent bindings stay visible.
   */
  @Subcomponent(modules = com.cysavik.di.module.ShareFragmentModule.class)
  public interface ShareChatterChooserSubcomponent
      extends AndroidInjector<ShareChatterChooserActivity> {
    /**
     * Generated builder; create(activity) seeds the activity and then builds the subcomponent that
     * ShareFragmentModule's bindings live in.
     */
    @Subcomponent.Builder
    abstract class ShareChatterChooserSubcomponentBuilder
        extends AndroidInjector.Builder<ShareChatterChooserActivity> {
    }
  }
}
