/*
 * Registers the dagger.android injector for ChatListFragment. The subcomponent builder goes into
 * the injector map under that class key, so injecting a ChatListFragment creates a
 * MapFragmentSubcomponent seeded with the fragment.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.SuggestModule;
import com.cysavik.ui.fragment.ChatListFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = MapFragmentModule.MapFragmentSubcomponent.class)
public abstract class MapFragmentModule {
    /**
     * Abstract bindings only, so the module needs no instance.
     */
    private MapFragmentModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ChatListFragment.class)
    abstract AndroidInjector.Factory<?> bindMapFragmentInjector(MapFragmentSubcomponent.MapFragmentSubcomponentBuilder builder);

    /**
     * ChatListFragment is injected from SuggestModule and ChatsModule plus the parent's bindings.
     */
    @Subcomponent(modules = {SuggestModule.class, com.cysavik.di2.ChatsModule.class})
    public interface MapFragmentSubcomponent extends AndroidInjector<ChatListFragment> {
        // Generated by Dagger. AndroidInjector.Builder.create seeds the fragment and then builds
        // the subcomponent.
        @Subcomponent.Builder
        abstract class MapFragmentSubcomponentBuilder extends AndroidInjector.Builder<ChatListFragment> {
        }
    }
}
