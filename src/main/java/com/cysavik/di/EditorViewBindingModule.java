/*
 * Registers an injector for EditorView in the class-keyed factory map. Its subcomponent is built
 * from EditorPresenterModule together with ControlPanelModule.
 */
package com.cysavik.di;

import android.view.View;

import com.telrorix.presentation.main.EditorView;
import com.cysavik.di.ar.EditorPresenterModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = EditorViewBindingModule.EditorViewSubcomponent.class)
public abstract class EditorViewBindingModule {

  /**
   * Private because Dagger uses only the abstract binding.
   */
  private EditorViewBindingModule() {
  }

  /**
   * Keys the builder by EditorView. The map is searched by exact runtime class, so subclasses of
   * EditorView find no entry.
   */
  @Binds
  @IntoMap
  @ClassKey(EditorView.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(EditorViewSubcomponent.EditorViewSubcomponentBuilder builder);

  /**
   * ControlPanelModule is also installed by the EditorV2 and Navigation subcomponents, and each
   * subcomponent keeps its own graph built from it.
   */
  @Subcomponent(modules = {EditorPresenterModule.class, com.cysavik.di.ar.ControlPanelModule.class})
  public interface EditorViewSubcomponent extends AndroidInjector<EditorView> {
    // Generated builder; create(instance) seeds the EditorView instance and then builds the
    // subcomponent.
    @Subcomponent.Builder
    abstract class EditorViewSubcomponentBuilder
        extends AndroidInjector.Builder<EditorView> {
    }
  }
}
