package com.cysavik.di.feature;

import dagger.Module;

/**
 * Bindings of the profile screens and of the wall post views inside them: the presenters
 * (ProfilePresenter, MyProfilePresenter, WallPostDetailsPresenter) built from the wall use cases.
 */
@Module(includes = {com.cysavik.di2.ProfileModule.class, com.cysavik.di.ProfileModule.class})
public final class ProfileFeedModule {
}
