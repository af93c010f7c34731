/*
 * Registers a dagger-android injector for OldImageEditorActivity. Its subcomponent is built from
 * EditorModule, which is imported from the module package.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.EditorModule;
import com.pribelio.presentation.imageeditor.OldImageEditorActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = OldImageEditorBindingModule.OldImageEditorSubcomponent.class)
public abstract class OldImageEditorBindingModule {

  /**
   * Private because the module is never instantiated; Dagger reads only its abstract binding.
   */
  private OldImageEditorBindingModule() {
  }

  /**
   * Adds the builder to the factory map under OldImageEditorActivity, so only that exact class is
   * matched.
   */
  @Binds
  @IntoMap
  @ClassKey(OldImageEditorActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(OldImageEditorSubcomponent.OldImageEditorSubcomponentBuilder builder);

  /**
   * EditorModule alone supplies this graph's own bindings; the rest come from the parent.
   */
  @Subcomponent(modules = EditorModule.class)
  public interface OldImageEditorSubcomponent extends AndroidInjector<OldImageEditorActivity> {
    /**
     * Generated builder that seeds the activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class OldImageEditorSubcomponentBuilder
        extends AndroidInjector.Builder<OldImageEditorActivity> {
    }
  }
}
