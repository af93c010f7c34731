/*
 * Registers the dagger.android injector for ShareFragment. Its ShareSubcomponent builder is bound
 * into the injector map under the fragment's class key. Each injection builds the subcomponent for
 * the fragment, combining SharePresenterModule with the parent's bindings.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.ar.share.ShareFragment;
import com.cysavik.di.feature.SharePresenterModule;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = ShareModule.ShareSubcomponent.class)
public abstract class ShareModule {
    /**
     * Abstract bindings only, so the module is never constructed.
     */
    private ShareModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ShareFragment.class)
    abstract AndroidInjector.Factory<?> bindShareFragmentInjector(ShareSubcomponent.ShareSubcomponentBuilder builder);

    @Subcomponent(modules = {SharePresenterModule.class})
    public interface ShareSubcomponent extends AndroidInjector<ShareFragment> {
        // Dagger generates this builder, which is seeded with the fragment and then built.
        @Subcomponent.Builder
        abstract class ShareSubcomponentBuilder extends AndroidInjector.Builder<ShareFragment> {
        }
    }
}
