/*
 * Maps StickerSearchFragment's class to the builder of a subcomponent that injects it, so
 * dagger.android can look up the injector from the fragment's class.
 */
package com.cysavik.di;

import android.support.v4.app.Fragment;

import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchFragment;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
        subcomponents = {
                StickerSearchFragmentModule.StickerSearchFragmentSubcomponent.class,
        }
)
public abstract class StickerSearchFragmentModule {

    private StickerSearchFragmentModule() {/*no instance*/}

    // The key must be the class this subcomponent injects, because the lookup uses the fragment's
    // class.
    @Binds
    @IntoMap
    @ClassKey(StickerSearchFragment.class)
    abstract AndroidInjector.Factory<?> bindFragmentInjector(
            StickerSearchFragmentSubcomponent.Builder builder);

    // This is the StickerModule from the di2 package, not the one in this package that provides
    // StickerPackLoader.
    @Subcomponent(modules = {com.cysavik.di2.StickerModule.class})
    public interface StickerSearchFragmentSubcomponent extends AndroidInjector<StickerSearchFragment> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<StickerSearchFragment> {
        }
    }
}
