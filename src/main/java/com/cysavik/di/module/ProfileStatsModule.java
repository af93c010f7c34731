/*
 * Registers an injector for ImagePostView. The ProfileStatsSubcomponent builder is bound into the
 * injector map under that class key. Injecting the view builds the subcomponent, which draws on
 * ProfileFeedModule and the parent graph.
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

@Module(subcomponents = ProfileStatsModule.ProfileStatsSubcomponent.class)
public abstract class ProfileStatsModule {
    /**
     * Module with only abstract bindings; it has no instances.
     */
    private ProfileStatsModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ImagePostView.class)
    abstract AndroidInjector.Factory<?> bindProfileStatsInjector(ProfileStatsSubcomponent.ProfileStatsSubcomponentBuilder builder);


    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileStatsSubcomponent extends AndroidInjector<ImagePostView> {
        /**
         * Dagger generates this builder. create(view) calls seedInstance and then build().
         */
        @Subcomponent.Builder
        abstract class ProfileStatsSubcomponentBuilder extends AndroidInjector.Builder<ImagePostView> {
        }
    }
}
