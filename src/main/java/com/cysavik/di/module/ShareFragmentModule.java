/*
 * Registers an injector for ShareFragment, implemented as a subcomponent that uses ShareModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.ar.share.ShareFragment;
import com.cysavik.di2.ShareModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ShareFragmentModule.ShareFragmentSubcomponent.class)
public abstract class ShareFragmentModule {

  /**
   * Private because the only member is an abstract binding Dagger supplies.
   */
  private ShareFragmentModule() {}

  /**
   * Any one component may hold only one entry under ShareFragment's class key.
   */
  @Binds
  @IntoMap
  @ClassKey(ShareFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(ShareFragmentSubcomponent.ShareFragmentSubcomponentBuilder builder);

  /**
   * A fresh subcomponent is built per injected fragment, seeded with that fragment.
   */
  @Subcomponent(modules = ShareModule.class)
  public interface ShareFragmentSubcomponent extends AndroidInjector<ShareFragment> {
    @Subcomponent.Builder
    abstract class ShareFragmentSubcomponentBuilder extends AndroidInjector.Builder<ShareFragment> { }
  }
}
