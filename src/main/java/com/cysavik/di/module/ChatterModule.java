/*
 * Provides UserSelfPresenter from a SelfUserLoader resolved elsewhere in the graph. It includes
 * CoreModule and the domain_layer suggest ChatterModule, which is written by full name because its
 * simple name clashes with this class.
 */
package com.cysavik.di.module;

import com.cysavik.domain_layer.chatter.suggest.SelfUserLoader;
import com.cysavik.onboarding.UserSelfPresenter;

import dagger.Module;
import dagger.Provides;

@Module(includes = {CoreModule.class, com.cysavik.domain_layer.chatter.suggest.ChatterModule.class})
public final class ChatterModule {
    @Provides
    final UserSelfPresenter provideUserSelfPresenter(final SelfUserLoader loader) {
        return new UserSelfPresenter(loader);
    }
}
