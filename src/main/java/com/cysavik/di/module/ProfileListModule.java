/*
 * Registers an injector for ImagePostView. The @Binds method adds the ProfileListSubcomponent
 * builder to the injector map keyed by that class. Injecting the view builds the subcomponent with
 * ProfileFeedModule and the parent graph's bindings.
 */
package com.cysavik.di.module;

import android.view.View;

import com.cysavik.di.feature.ProfileFeedModule;
import com.cysavik.profile.presentation.ui.post.ImagePostView;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileListModule.ProfileListSubcomponent.class)
public abstract class ProfileListModule {

    /**
     * Module with only abstract bindings, so it is never instantiated.
     */
    private ProfileListModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ImagePostView.class)
    abstract AndroidInjector.Factory<?> bindProfileListInjector(ProfileListSubcomponent.ProfileListSubcomponentBuilder builder);


    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileListSubcomponent extends AndroidInjector<ImagePostView> {
        /**
         * Dagger generates this class. create(view) seeds the instance and then calls build().
         */
        @Subcomponent.Builder
        abstract class ProfileListSubcomponentBuilder extends AndroidInjector.Builder<ImagePostView> {
        }
    }
}
