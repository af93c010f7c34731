/*
 * Supplies dagger.android with an injector for StickerPredictionFragment. The injector is backed
 * by a subcomponent using ChatModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.ChatModule;
import com.cysavik.ui.view.chat.sticker.StickerPredictionFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ChatViewModule.ChatViewSubcomponent.class)
public abstract class ChatViewModule {

  /**
   * No instances are made; Dagger only processes the annotations.
   */
  private ChatViewModule() {}

  /**
   * Registers the builder under StickerPredictionFragment's class. Removing this entry leaves that
   * fragment with no injector in the map.
   */
  @Binds
  @IntoMap
  @ClassKey(StickerPredictionFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(ChatViewSubcomponent.ChatViewSubcomponentBuilder builder);

  /**
   * A fresh subcomponent serves each injected fragment, seeded with that fragment instance.
   */
  @Subcomponent(modules = {ChatModule.class})
  public interface ChatViewSubcomponent extends AndroidInjector<StickerPredictionFragment> {
    @Subcomponent.Builder
    abstract class ChatViewSubcomponentBuilder extends AndroidInjector.Builder<StickerPredictionFragment> {}
  }
}
