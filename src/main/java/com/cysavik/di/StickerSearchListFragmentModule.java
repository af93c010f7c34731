/*
 * Registers the injector for StickerSearchListFragment by binding its subcomponent builder into
 * the class-keyed AndroidInjector factory map, where dagger.android looks it up by the fragment's
 * class.
 */
package com.cysavik.di;

import android.support.v4.app.Fragment;

import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchListFragment;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
        subcomponents = {
                StickerSearchListFragmentModule.StickerSearchListFragmentSubcomponent.class,
        }
)
public abstract class StickerSearchListFragmentModule {

    private StickerSearchListFragmentModule() {/*no instance*/}

    // If the ClassKey named a different class, this fragment's lookup would find no injector.
    @Binds
    @IntoMap
    @ClassKey(StickerSearchListFragment.class)
    abstract AndroidInjector.Factory<?> bindFragmentInjector(
            StickerSearchListFragmentSubcomponent.Builder builder);

    // Installs the di2 package's StickerModule, the same one as the search fragment's subcomponent
    // rather than this package's StickerModule.
    @Subcomponent(modules = {com.cysavik.di2.StickerModule.class})
    public interface StickerSearchListFragmentSubcomponent extends AndroidInjector<StickerSearchListFragment> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<StickerSearchListFragment> {
        }
    }
}
