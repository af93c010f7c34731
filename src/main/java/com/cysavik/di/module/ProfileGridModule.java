/*
 * Registers an injector for VideoPostView. The @Binds method maps that class key to the
 * ProfileGridSubcomponent builder. Injection builds the subcomponent around the view, using
 * ProfileFeedModule plus the parent's bindings.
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

@Module(subcomponents = ProfileGridModule.ProfileGridSubcomponent.class)
public abstract class ProfileGridModule {
    /**
     * Never constructed; the module declares only abstract bindings.
     */
    private ProfileGridModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(VideoPostView.class)
    abstract AndroidInjector.Factory<?> bindProfileGridInjector(
            ProfileGridSubcomponent.ProfileGridSubcomponentBuilder builder);

    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileGridSubcomponent extends AndroidInjector<VideoPostView> {
        /**
         * Dagger generates this builder, which receives the view through seedInstance before
         * build().
         */
        @Subcomponent.Builder
        abstract class ProfileGridSubcomponentBuilder extends AndroidInjector.Builder<VideoPostView> {
        }
    }
}
