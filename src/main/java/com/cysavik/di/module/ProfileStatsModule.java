package com.cysavik.di.module;

import android.view.View;

import com.cysavik.di.feature.ProfileFeedModule;
import com.cysavik.profile.presentation.ui.post.ImagePostView;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileStatsModule.ProfileStatsSubcomponent.class)
public abstract class ProfileStatsModule {
    private ProfileStatsModule() {
    }

    /**
     * Binds the ImagePostView builder as a View injector factory.
     */
    @Binds
    abstract AndroidInjector.Factory<? extends View> bindProfileStatsInjector(ProfileStatsSubcomponent.ProfileStatsSubcomponentBuilder builder);


    /**
     * ImagePostView is injected from ProfileFeedModule plus bindings inherited from the parent
     * component.
     */
    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileStatsSubcomponent extends AndroidInjector<ImagePostView> {
        @Subcomponent.Builder
        abstract class ProfileStatsSubcomponentBuilder extends AndroidInjector.Builder<ImagePostView> {
        }
    }
}
