/*
 * Registers the injector subcomponent for StickerPageFragment under that class in Dagger Android's
 * fragment injector map.
 */
package com.cysavik.di2;

import android.support.v4.app.Fragment;

import com.cysavik.ui.view.chat.attachments.stickers.StickerPageFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = GalleryFragmentModule.GalleryFragmentSubcomponent.class)
public abstract class GalleryFragmentModule {
    private GalleryFragmentModule() {
    }

    /**
     * The ClassKey must match the subcomponent's injected type. Runtime lookup uses the fragment's
     * class, so a different key would leave StickerPageFragment without an injector.
     */
    @Binds
    @IntoMap
    @ClassKey(StickerPageFragment.class)
    abstract AndroidInjector.Factory<?> bindFragment(GalleryFragmentSubcomponent.Builder builder);

    @Subcomponent(modules = BaseModule.class)
    public interface GalleryFragmentSubcomponent extends AndroidInjector<StickerPageFragment> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<StickerPageFragment> {
        }
    }
}
