/*
 * Registers the dagger.android injector for ForwardToChatFragment. The builder is bound into the
 * injector map keyed by that class, and each injection builds a FragmentSubcomponent whose graph
 * combines ChatPresenterModule with the parent component's bindings.
 */
package com.cysavik.di.module;

import android.support.v4.app.Fragment;

import com.cysavik.di2.ChatPresenterModule;
import com.cysavik.ui.fragment.forward.ForwardToChatFragment;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = FragmentModule.FragmentSubcomponent.class)
public abstract class FragmentModule {
    private FragmentModule() {
    }

    @Binds
    @IntoMap
    @ClassKey(ForwardToChatFragment.class)
    abstract AndroidInjector.Factory<?> bindFragmentInjector
            (FragmentSubcomponent.FragmentSubcomponentBuilder builder);

    @Subcomponent(modules = {ChatPresenterModule.class})
    public interface FragmentSubcomponent extends AndroidInjector<ForwardToChatFragment> {
        // Dagger implements this builder. The framework seeds it with the fragment instance and
        // then builds the subcomponent that injects it.
        @Subcomponent.Builder
        abstract class FragmentSubcomponentBuilder extends AndroidInjector.Builder<ForwardToChatFragment> {
        }
    }
}
