/*
 * Registers a dagger-android injector for CommentsActivity. The map entry below leads to a
 * subcomponent that uses CommentsModule for the activity's dependencies.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.CommentsModule;
import com.cysavik.profile.presentation.ui.CommentsActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = CommentsBindingModule.CommentsSubcomponent.class)
public abstract class CommentsBindingModule {

  /**
   * Private because Dagger never instantiates a module that has only abstract bindings.
   */
  private CommentsBindingModule() {
  }

  /**
   * Places the builder in the injector factory map under CommentsActivity, so lookup works for
   * that exact class only.
   */
  @Binds
  @IntoMap
  @ClassKey(CommentsActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(CommentsSubcomponent.CommentsSubcomponentBuilder builder);

  /**
   * CommentsModule alone adds bindings; anything else must come from the parent component.
   */
  @Subcomponent(modules = CommentsModule.class)
  public interface CommentsSubcomponent extends AndroidInjector<CommentsActivity> {
    /**
     * Generated builder that seeds the activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class CommentsSubcomponentBuilder
        extends AndroidInjector.Builder<CommentsActivity> {
    }
  }
}
