/*
 * Registers an injector for ARPostView. The @Binds method maps that class key to the
 * ProfileViewSubcomponent builder, so injecting the view builds the subcomponent with
 * ProfileFeedModule plus the parent's bindings.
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

@Module(subcomponents = ProfileViewModule.ProfileViewSubcomponent.class)
public abstract class ProfileViewModule {
    /**
     * Never instantiated, since every binding here is abstract.
     */
    private ProfileViewModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ARPostView.class)
    abstract AndroidInjector.Factory<?> bindProfileViewInjector(ProfileViewSubcomponent.ProfileViewSubcomponentBuilder builder);


    @Subcomponent(modules = ProfileFeedModule.class)
    public interface ProfileViewSubcomponent extends AndroidInjector<ARPostView> {
        /**
         * Concrete builder generated by Dagger. The view is seeded before build().
         */
        @Subcomponent.Builder
        abstract class ProfileViewSubcomponentBuilder extends AndroidInjector.Builder<ARPostView> {
        }
    }
}
