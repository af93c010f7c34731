/*
 * Registers the dagger.android injector for ProfilePrivacySettingsFragment. Its
 * PrivacySubcomponent builder is bound into the injector map under that class key. Unlike the
 * feed-based profile modules, this subcomponent installs ProfileCoreModule directly, adding its
 * bindings on top of the parent's.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di.ProfileCoreModule;
import com.cysavik.profile.presentation.ui.ProfilePrivacySettingsFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfilePrivacyModule.PrivacySubcomponent.class)
public abstract class ProfilePrivacyModule {
    /**
     * Never instantiated, because the module declares only abstract bindings.
     */
    private ProfilePrivacyModule() {

    }

    @Binds
    @IntoMap
    @ClassKey(ProfilePrivacySettingsFragment.class)
    abstract AndroidInjector.Factory<?> bindPrivacyFragmentInjector(PrivacySubcomponent.PrivacySubcomponentBuilder builder);

    @Subcomponent(modules = {ProfileCoreModule.class})
    public interface PrivacySubcomponent extends AndroidInjector<ProfilePrivacySettingsFragment> {
        // Dagger implements this builder. AndroidInjector.Builder.create seeds the fragment and
        // then calls build().
        @Subcomponent.Builder
        abstract class PrivacySubcomponentBuilder extends AndroidInjector.Builder<ProfilePrivacySettingsFragment> {
        }
    }
}
