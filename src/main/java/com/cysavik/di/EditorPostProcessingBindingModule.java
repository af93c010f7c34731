/*
 * Registers a dagger-android injector for EditorPostProcessingActivity. Its subcomponent merges
 * five modules: post-processing, a helper, layers, stickers and sharing. Together they form one
 * graph seeded with the activity.
 */
package com.cysavik.di;

import android.app.Activity;

import com.telrorix.presentation.post_proc.EditorPostProcessingActivity;
import com.cysavik.di.module.PostProcModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = EditorPostProcessingBindingModule.EditorPostProcessingSubcomponent.class)
public abstract class EditorPostProcessingBindingModule {

  /**
   * Private because this abstract module is never instantiated; Dagger only reads its binding.
   */
  private EditorPostProcessingBindingModule() {
  }

  /**
   * Keys this builder by EditorPostProcessingActivity in the multibound factory map. An instance
   * of any other class, including a subclass, does not match.
   */
  @Binds
  @IntoMap
  @ClassKey(EditorPostProcessingActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(EditorPostProcessingSubcomponent.EditorPostProcessingSubcomponentBuilder builder);

  /**
   * All five modules share one graph. A type bound in more than one of them fails compilation, so
   * new bindings must go in exactly one place.
   */
  @Subcomponent(modules = {PostProcModule.class, com.cysavik.di.module.PostProcHelperModule.class, com.cysavik.di.module.PostProcLayerModule.class, com.cysavik.di.module.StickersModule.class, com.cysavik.di.module.ShareModule.class})
  public interface EditorPostProcessingSubcomponent extends AndroidInjector<EditorPostProcessingActivity> {
    // Generated builder; create(activity) seeds the activity and then builds the subcomponent.
    @Subcomponent.Builder
    abstract class EditorPostProcessingSubcomponentBuilder
        extends AndroidInjector.Builder<EditorPostProcessingActivity> {
    }
  }
}
