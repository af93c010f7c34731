/*
 * Registers an injector for OnePlusVideoPostView. The ProfileHeaderSubcomponent builder is bound
 * into the injector map under that class key. Each injection builds the subcomponent for the given
 * view, resolving dependencies from ProfileFeedModule and the parent component.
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

@Module(subcomponents = ProfileHeaderModule.ProfileHeaderSubcomponent.class)
public abstract class ProfileHeaderModule {
    /**
     * All bindings are abstract, so there is never an instance of this module.
     */
    private ProfileHeaderModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(OnePlusVideoPostView.class)
    abstract AndroidInjector.Factory<?> bindProfileHeaderInjector(ProfileHeaderSubcomponent.ProfileHeaderSubcomponentBuilder builder);


    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileHeaderSubcomponent extends AndroidInjector<OnePlusVideoPostView> {
        /**
         * Generated by Dagger. The view is seeded first, and build() then returns the injecting
         * subcomponent.
         */
        @Subcomponent.Builder
        abstract class ProfileHeaderSubcomponentBuilder extends AndroidInjector.Builder<OnePlusVideoPostView> {
        }
    }
}
