/*
 * Registers ContentFragment with dagger.android. The fragment is injected through a subcomponent
 * built from EditorModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.telrorix.presentation.post_proc.ContentFragment;
import com.cysavik.di2.EditorModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = PostProcHelperModule.PostProcHelperSubcomponent.class)
public abstract class PostProcHelperModule {
    /**
     * Never instantiated, because Dagger generates the abstract binding below.
     */
    private PostProcHelperModule() {}

    /**
     * Places the builder in the class-keyed map. Without it, injecting ContentFragment fails
     * because no factory is found for the class.
     */
    @Binds
    @IntoMap
    @ClassKey(ContentFragment.class)
    abstract AndroidInjector.Factory<?> bindFragmentInjector(PostProcHelperSubcomponent.PostProcHelperSubcomponentBuilder builder);

    /**
     * The builder is seeded with the fragment and produces one subcomponent per injection.
     */
    @Subcomponent(modules = {EditorModule.class})
    public interface PostProcHelperSubcomponent extends AndroidInjector<ContentFragment> {
        @Subcomponent.Builder
        abstract class PostProcHelperSubcomponentBuilder extends AndroidInjector.Builder<ContentFragment> {}
    }
}
