/*
 * Lets ChatMediaFragment be injected through a subcomponent whose bindings come from
 * ServiceModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.ServiceModule;
import com.cysavik.ui.fragment.chat.ChatMediaFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ChatInputModule.ChatInputSubcomponent.class)
public abstract class ChatInputModule {

  /**
   * The class is never instantiated, because Dagger generates the binding below itself.
   */
  private ChatInputModule() {}

  /**
   * The map key is ChatMediaFragment's class, so only that fragment type resolves to this builder.
   */
  @Binds
  @IntoMap
  @ClassKey(ChatMediaFragment.class)
  abstract AndroidInjector.Factory<?> bindFragmentInjector(ChatInputSubcomponent.ChatInputSubcomponentBuilder builder);

  /**
   * The builder seeds the subcomponent with the fragment before injecting it.
   */
  @Subcomponent(modules = {ServiceModule.class})
  public interface ChatInputSubcomponent extends AndroidInjector<ChatMediaFragment>  {
    @Subcomponent.Builder
    abstract class ChatInputSubcomponentBuilder extends AndroidInjector.Builder<ChatMediaFragment> {}
  }
}
