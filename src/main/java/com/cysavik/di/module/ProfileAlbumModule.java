/*
 * Registers an injector for ARPostView, a post view class. The @Binds method adds the subcomponent
 * builder to the injector map keyed by ARPostView, and each lookup builds a
 * ProfileAlbumSubcomponent that resolves dependencies from ProfileFeedModule and the parent graph.
 */
package com.cysavik.di.module;

import android.view.View;

import com.cysavik.di.feature.ProfileFeedModule;
import com.cysavik.profile.presentation.ui.post.ARPostView;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ProfileAlbumModule.ProfileAlbumSubcomponent.class)
public abstract class ProfileAlbumModule {
    /**
     * Module with only abstract bindings; it is never instantiated.
     */
    private ProfileAlbumModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ARPostView.class)
    abstract AndroidInjector.Factory<?> bindProfileAlbumInjector(ProfileAlbumSubcomponent.ProfileAlbumSubcomponentBuilder builder);

    @Subcomponent(modules = {ProfileFeedModule.class})
    public interface ProfileAlbumSubcomponent extends AndroidInjector<ARPostView> {
        // Dagger implements this. create(view) seeds the instance and then calls build().
        @Subcomponent.Builder
        abstract class ProfileAlbumSubcomponentBuilder extends AndroidInjector.Builder<ARPostView> {
        }
    }
}
