/*
 * Registers an injector for OnePlusVideoPostView. Its subcomponent builder is bound into the
 * injector map under that class key. Injecting such a view builds a ProfileDetailSubcomponent that
 * draws on ProfileFeedModule and the enclosing component's bindings.
 */
package com.cysavik.di.module;

import android.view.View;

import com.cysavik.di.feature.ProfileFeedModule;
import com.cysavik.profile.presentation.ui.post.OnePlusVideoPostView;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileDetailModule.ProfileDetailSubcomponent.class)
public abstract class ProfileDetailModule {
    /**
     * Never instantiated, since every binding is abstract.
     */
    private ProfileDetailModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(OnePlusVideoPostView.class)
    abstract AndroidInjector.Factory<?> bindProfileDetailInjector(ProfileDetailSubcomponent.ProfileDetailSubcomponentBuilder builder);


    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileDetailSubcomponent extends AndroidInjector<OnePlusVideoPostView> {
        /**
         * Generated by Dagger. The view instance is seeded before build() produces the
         * subcomponent that injects it.
         */
        @Subcomponent.Builder
        abstract class ProfileDetailSubcomponentBuilder extends AndroidInjector.Builder<OnePlusVideoPostView> {
        }
    }
}
