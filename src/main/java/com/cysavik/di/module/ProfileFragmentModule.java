/*
 * Registers the dagger.android injector for ProfileFragment. The subcomponent builder is bound
 * into the injector map under ProfileFragment's class key. Each injection creates a
 * ProfileFragmentSubcomponent seeded with the fragment, with ProfileFeedModule's bindings layered
 * over the parent's.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di.feature.ProfileFeedModule;
import com.cysavik.profile.presentation.ui.ProfileFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileFragmentModule.ProfileFragmentSubcomponent.class)
public abstract class ProfileFragmentModule {
    private ProfileFragmentModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ProfileFragment.class)
    abstract AndroidInjector.Factory<?> bindProfileFragmentInjector(ProfileFragmentSubcomponent.ProfileFragmentSubcomponentBuilder builder);


    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileFragmentSubcomponent extends AndroidInjector<ProfileFragment> {
        /**
         * Concrete builder generated by Dagger. create(fragment) calls seedInstance and then
         * build().
         */
        @Subcomponent.Builder
        abstract class ProfileFragmentSubcomponentBuilder extends AndroidInjector.Builder<ProfileFragment> {
        }
    }
}
