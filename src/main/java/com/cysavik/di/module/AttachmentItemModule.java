/*
 * Registers how dagger.android builds an injector for SpecialStickerFragment. Each injection goes
 * through a dedicated subcomponent whose bindings come from AttachmentModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.AttachmentModule;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.SpecialStickerFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = AttachmentItemModule.AttachmentItemSubcomponent.class)
public abstract class AttachmentItemModule {

  /**
   * Kept private because Dagger only reads the annotations here and never creates an instance.
   */
  private AttachmentItemModule() {}

  /**
   * Maps the fragment's class to this subcomponent's builder. That class is the key dagger.android
   * looks up when the fragment asks to be injected.
   */
  @Binds
  @IntoMap
  @ClassKey(SpecialStickerFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(AttachmentItemSubcomponent.AttachmentItemSubcomponentBuilder builder);

  @Subcomponent(modules = AttachmentModule.class)
  public interface AttachmentItemSubcomponent extends AndroidInjector<SpecialStickerFragment> {
    @Subcomponent.Builder
    abstract class AttachmentItemSubcomponentBuilder extends AndroidInjector.Builder<SpecialStickerFragment> {}
  }
}
