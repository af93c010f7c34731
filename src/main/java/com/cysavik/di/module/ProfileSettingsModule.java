/*
 * Registers the dagger.android injector for UserProfileFragment. The @Binds method puts the
 * ProfileSettingsSubcomponent builder into the injector map keyed by that fragment class. Each
 * injection builds the subcomponent for the fragment, using ProfileFeedModule and the parent's
 * bindings.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di.feature.ProfileFeedModule;
import com.cysavik.profile.presentation.ui.UserProfileFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileSettingsModule.ProfileSettingsSubcomponent.class)
public abstract class ProfileSettingsModule {
    /**
     * All bindings are abstract, so the module is never constructed.
     */
    private ProfileSettingsModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(UserProfileFragment.class)
    abstract AndroidInjector.Factory<?> bindProfileSettingsInjector(ProfileSettingsSubcomponent.ProfileSettingsSubcomponentBuilder builder);


    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileSettingsSubcomponent extends AndroidInjector<UserProfileFragment> {
        /**
         * Generated by Dagger. The fragment is seeded into the builder before build() returns the
         * injecting subcomponent.
         */
        @Subcomponent.Builder
        abstract class ProfileSettingsSubcomponentBuilder extends AndroidInjector.Builder<UserProfileFragment> {
        }
    }
}
