/*
 * Connects CommentsFragment to dagger.android, so that the fragment is injected by a subcomponent
 * built from ProfileModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di.ProfileModule;
import com.cysavik.ui.fragment.engagement.CommentsFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = CommentsFragmentModule.CommentsFragmentSubcomponent.class)
public abstract class CommentsFragmentModule {

  /**
   * The constructor is private because the only member is an abstract binding that Dagger
   * implements.
   */
  private CommentsFragmentModule() {}

  /**
   * This is the entry keyed by CommentsFragment's class that dagger.android looks up at injection
   * time.
   */
  @Binds
  @IntoMap
  @ClassKey(CommentsFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(CommentsFragmentSubcomponent.CommentsFragmentSubcomponentBuilder builder);

  /**
   * The builder receives the fragment instance, builds this subcomponent, and then injects the
   * fragment's members.
   */
  @Subcomponent(modules = {ProfileModule.class})
  public interface CommentsFragmentSubcomponent extends AndroidInjector<CommentsFragment> {
    @Subcomponent.Builder
    abstract class CommentsFragmentSubcomponentBuilder extends AndroidInjector.Builder<CommentsFragment> {}
  }
}
