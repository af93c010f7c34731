/*
 * Registers an injector for VideoPostView. The ProfileMenuSubcomponent builder is placed in the
 * injector map under that class key. Each injection creates the subcomponent for the view, backed
 * by ProfileFeedModule and the parent component's bindings.
 */
package com.cysavik.di.module;

import android.view.View;

import com.cysavik.di.feature.ProfileFeedModule;
import com.cysavik.profile.presentation.ui.post.VideoPostView;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileMenuModule.ProfileMenuSubcomponent.class)
public abstract class ProfileMenuModule {
    /**
     * Holds only abstract bindings and is never constructed.
     */
    private ProfileMenuModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(VideoPostView.class)
    abstract AndroidInjector.Factory<?> bindProfileMenuInjector(ProfileMenuSubcomponent.ProfileMenuSubcomponentBuilder builder);


    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileMenuSubcomponent extends AndroidInjector<VideoPostView> {
        /**
         * Concrete builder generated by Dagger. It is seeded with the view before build().
         */
        @Subcomponent.Builder
        abstract class ProfileMenuSubcomponentBuilder extends AndroidInjector.Builder<VideoPostView> {
        }
    }
}
