/*
 * Lets ChatStickersFragment be injected through its own subcomponent, which draws its bindings
 * from AbstractBaseModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.AbstractBaseModule;
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = AttachmentsModule.AttachmentsSubcomponent.class)
public abstract class AttachmentsModule {

  /**
   * The class is never instantiated, because its only member is an abstract binding that Dagger
   * implements itself.
   */
  private AttachmentsModule() {}

  /**
   * Without this map entry, injecting ChatStickersFragment finds no factory under its class key
   * and fails at runtime.
   */
  @Binds
  @IntoMap
  @ClassKey(ChatStickersFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(AttachmentsSubcomponent.AttachmentsSubcomponentBuilder builder);

  /**
   * Each injection builds a new subcomponent seeded with the fragment instance.
   */
  @Subcomponent(modules = AbstractBaseModule.class)
  public interface AttachmentsSubcomponent extends AndroidInjector<ChatStickersFragment> {
    @Subcomponent.Builder
    abstract class AttachmentsSubcomponentBuilder extends AndroidInjector.Builder<ChatStickersFragment> { }
  }
}
