/*
 * Wires ChatFragment into dagger.android. The fragment is injected by a per-instance subcomponent
 * built with ChatModule2's bindings.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.ChatModule2;
import com.cysavik.ui.fragment.chat.ChatFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ChatFragmentModule.ChatFragmentSubcomponent.class)
public abstract class ChatFragmentModule {

  /**
   * Private and abstract, so this module exists only as annotations for Dagger.
   */
  private ChatFragmentModule() {}

  /**
   * Binds the builder into the class-keyed factory map that dagger.android consults to inject
   * ChatFragment.
   */
  @Binds
  @IntoMap
  @ClassKey(ChatFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(ChatFragmentSubcomponent.ChatFragmentSubcomponentBuilder builder);

  /**
   * Dagger creates a new instance of this subcomponent for each fragment it injects.
   */
  @Subcomponent(modules = {ChatModule2.class})
  public interface ChatFragmentSubcomponent extends AndroidInjector<ChatFragment> {
    @Subcomponent.Builder
    abstract class ChatFragmentSubcomponentBuilder  extends AndroidInjector.Builder<ChatFragment> {}
  }

}
