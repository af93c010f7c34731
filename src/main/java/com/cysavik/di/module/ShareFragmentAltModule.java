/*
 * Lets ShareFragment be injected through a subcomponent built from ShareModule.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.ar.share.ShareFragment;
import com.cysavik.di2.ShareModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ShareFragmentAltModule.ShareFragmentAltSubcomponent.class)
public abstract class ShareFragmentAltModule {

    /**
     * Dagger processes this class only for its annotations and never creates one.
     */
    private ShareFragmentAltModule() {}

    /**
     * Dagger accepts a single entry per class key in a component. This module cannot share a
     * component with any other module that binds ShareFragment's class.
     */
    @Binds
    @IntoMap
    @ClassKey(ShareFragment.class)
    abstract AndroidInjector.Factory<?> bindFragmentInjector(ShareFragmentAltSubcomponent.ShareFragmentAltSubcomponentBuilder builder);

    /**
     * Each injection creates a new subcomponent seeded with that ShareFragment instance.
     */
    @Subcomponent(modules = ShareModule.class)
    public interface ShareFragmentAltSubcomponent extends AndroidInjector<ShareFragment> {
        @Subcomponent.Builder
        abstract class ShareFragmentAltSubcomponentBuilder extends AndroidInjector.Builder<ShareFragment> {
        }
    }

}
