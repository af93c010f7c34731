/*
 * Registers a Dagger Android subcomponent that injects StickerSearchListFragment, keyed by that
 * fragment class in the injector-factory map.
 */
package com.cysavik.di2;

import android.support.v4.app.Fragment;

import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchListFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = AttachmentsFragmentModule.AttachmentsFragmentSubcomponent.class)
public abstract class AttachmentsFragmentModule {
    private AttachmentsFragmentModule() {
    }

    /**
     * Puts the subcomponent builder into the injector map under the fragment class. Runtime
     * injection looks up that key, so without this entry StickerSearchListFragment cannot be
     * injected.
     */
    @Binds
    @IntoMap
    @ClassKey(StickerSearchListFragment.class)
    abstract AndroidInjector.Factory<?> bindFragment(AttachmentsFragmentSubcomponent.Builder builder);

    /**
     * Bindings from StickerModule apply only while this fragment is being injected.
     */
    @Subcomponent(modules = StickerModule.class)
    public interface AttachmentsFragmentSubcomponent extends AndroidInjector<StickerSearchListFragment> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<StickerSearchListFragment> {}
    }
}
