/*
 * Registers a dagger-android injector for ChatActivity. Its subcomponent combines ChatModule with
 * EditorBaseModule, which the EditorV2 and Navigation subcomponents also install, and each of them
 * keeps its own graph.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.ar.EditorBaseModule;
import com.cysavik.di.module.ChatModule;
import com.cysavik.ui.activity.ChatActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ChatActivityBindingModule.ChatActivitySubcomponent.class)
public abstract class ChatActivityBindingModule {

  /**
   * Private because Dagger uses only the abstract binding and never constructs the module.
   */
  private ChatActivityBindingModule() {
  }

  /**
   * Keys this builder by ChatActivity in the injector factory map, so it is found only for that
   * exact class.
   */
  @Binds
  @IntoMap
  @ClassKey(ChatActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(ChatActivitySubcomponent.ChatActivitySubcomponentBuilder builder);

  /**
   * The two modules share one graph, so a type bound in both of them fails compilation.
   */
  @Subcomponent(modules = {
      ChatModule.class,
      EditorBaseModule.class
  })
  public interface ChatActivitySubcomponent extends AndroidInjector<ChatActivity> {
    // Generated builder that seeds the ChatActivity instance before building the subcomponent.
    @Subcomponent.Builder
    abstract class ChatActivitySubcomponentBuilder
        extends AndroidInjector.Builder<ChatActivity> {
    }
  }
}
