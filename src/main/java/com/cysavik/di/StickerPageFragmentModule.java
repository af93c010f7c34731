/*
 * Registers an injector for StickerPageFragment: a subcomponent whose builder goes into the
 * AndroidInjector factory map under the fragment's class. That lets dagger.android find it when
 * the fragment asks for injection. The subcomponent installs BaseModule from the di2 package.
 */
package com.cysavik.di;

import android.support.v4.app.Fragment;

import com.cysavik.di2.BaseModule;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPageFragment;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
        subcomponents = {
                StickerPageFragmentModule.StickerPageFragmentSubcomponent.class,
        }
)
public abstract class StickerPageFragmentModule {

    // The private constructor reflects that the module holds only abstract bindings and is never
    // instantiated.
    private StickerPageFragmentModule() {/*no instance*/}

    @Binds
    @IntoMap
    @ClassKey(StickerPageFragment.class)
    abstract AndroidInjector.Factory<?> bindFragmentInjector(
            StickerPageFragmentSubcomponent.Builder builder);

    @Subcomponent(modules = {BaseModule.class})
    public interface StickerPageFragmentSubcomponent extends AndroidInjector<StickerPageFragment> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<StickerPageFragment> {
        }
    }
}
