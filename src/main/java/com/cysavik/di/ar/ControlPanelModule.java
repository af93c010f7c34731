/*
 * Declares a Dagger subcomponent that injects ControlPanel and puts its builder into the
 * AndroidInjector factory map under the ControlPanel class key, so dagger.android injection can
 * find the right injector from the target's class.
 */
package com.cysavik.di.ar;

import android.view.View;

import com.telrorix.presentation.main.control.ControlPanel;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ControlPanelModule.ControlPanelSubcomponent.class)
public abstract class ControlPanelModule {

    @Subcomponent
    public interface ControlPanelSubcomponent extends AndroidInjector<ControlPanel> {
        @Subcomponent.Builder
        abstract class ControlPanelSubcomponentBuilder extends AndroidInjector.Builder<ControlPanel> {
        }
    }

    /**
     * Without this map entry, dagger.android has no injector factory for ControlPanel.
     */
    @Binds
    @IntoMap
    @ClassKey(ControlPanel.class)
    abstract AndroidInjector.Factory<?>
    bindControlPanelBuilder(ControlPanelSubcomponent.ControlPanelSubcomponentBuilder builder);

    private ControlPanelModule() {
    }
}
