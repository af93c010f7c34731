/*
 * Registers a dagger-android injector for EditorV2Activity. Its subcomponent joins EditorV2Module
 * with EditorBaseModule and ControlPanelModule, both of which other subcomponents here install as
 * well.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.ar.EditorBaseModule;
import com.cysavik.di.module.EditorV2Module;
import com.cysavik.ui.activity.EditorV2Activity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = EditorV2BindingModule.EditorV2Subcomponent.class)
public abstract class EditorV2BindingModule {

  /**
   * Private so this module is never instantiated.
   */
  private EditorV2BindingModule() {
  }

  /**
   * Binds the builder into the factory map under EditorV2Activity, so lookup succeeds for that
   * exact class.
   */
  @Binds
  @IntoMap
  @ClassKey(EditorV2Activity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(EditorV2Subcomponent.EditorV2SubcomponentBuilder builder);

  /**
   * The three modules share one graph, so a binding duplicated between them fails compilation.
   */
  @Subcomponent(modules = {
      EditorV2Module.class,
      EditorBaseModule.class,
      com.cysavik.di.ar.ControlPanelModule.class
  })
  public interface EditorV2Subcomponent extends AndroidInjector<EditorV2Activity> {
    // Generated builder; it seeds the activity before building the subcomponent.
    @Subcomponent.Builder
    abstract class EditorV2SubcomponentBuilder
        extends AndroidInjector.Builder<EditorV2Activity> {
    }
  }
}
