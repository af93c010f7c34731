/*
 * Builds MyProfilePresenter objects by passing five profile use cases to
 * ProfileModule.provideProfileSettingsPresenter. The constructor stores a module and one provider
 * per use case. get resolves all of them on every call, while the static method accepts values
 * that are already resolved. Both forms reject a null presenter with NullPointerException.
 */
package com.cysavik.di2;

import javax.inject.Provider;

/**
 * Factory for MyProfilePresenter. It needs a ProfileModule object because the module's method is
 * not static.
 */
public final class ProfileSettingsPresenterFactory implements dagger.internal.Factory<com.cysavik.profile.presentation.MyProfilePresenter> {
    /**
     * Every call to provideProfileSettingsPresenter goes through this object, so it must be set
     * before get runs.
     */
    private ProfileModule module;

    /**
     * The first three providers match those of ProfilePresenterFactory, because both presenters
     * take load wall, load wall post and set viewed story.
     */
    private Provider<com.cysavik.profile.usecase.LoadWallAction> loadWallProvider;

    private Provider<com.cysavik.profile.usecase.LoadWallPostAction> loadWallPostProvider;

    private Provider<com.cysavik.profile.usecase.SetViewedStoryUseCase> setViewedStoryProvider;

    /**
     * This provider and the next supply the two extra use cases, posts by ids and share, that only
     * this presenter takes.
     */
    private Provider<com.cysavik.profile.usecase.WallPostsByIdsAction> wallPostsByIdsProvider;

    private Provider<com.cysavik.profile.usecase.ShareUseCase> shareProvider;

    /**
     * The constructor order fixes the argument order used by get: load wall, load wall post, set
     * viewed story, posts by ids, share.
     */
    public ProfileSettingsPresenterFactory(
            ProfileModule module,
            Provider<com.cysavik.profile.usecase.LoadWallAction> loadWallProvider,
            Provider<com.cysavik.profile.usecase.LoadWallPostAction> loadWallPostProvider,
            Provider<com.cysavik.profile.usecase.SetViewedStoryUseCase> setViewedStoryProvider,
            Provider<com.cysavik.profile.usecase.WallPostsByIdsAction> wallPostsByIdsProvider,
            Provider<com.cysavik.profile.usecase.ShareUseCase> shareProvider
    ) {
        this.module = module;
        this.loadWallProvider = loadWallProvider;
        this.loadWallPostProvider = loadWallPostProvider;
        this.setViewedStoryProvider = setViewedStoryProvider;
        this.wallPostsByIdsProvider = wallPostsByIdsProvider;
        this.shareProvider = shareProvider;
    }

    /**
     * Providers are called in the module method's parameter order and nothing is cached, so two
     * calls give two presenters.
     */
    @Override public com.cysavik.profile.presentation.MyProfilePresenter get() {
        return dagger.internal.Preconditions.checkNotNull(
                module.provideProfileSettingsPresenter(
                        loadWallProvider.get(),
                        loadWallPostProvider.get(),
                        setViewedStoryProvider.get(),
                        wallPostsByIdsProvider.get(),
                        shareProvider.get()
                ),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Makes the same module call with the same null check as get, for callers that already hold
     * the module and all five use cases.
     */
    public static com.cysavik.profile.presentation.MyProfilePresenter provideProfileSettingsPresenter(
            ProfileModule module,
            com.cysavik.profile.usecase.LoadWallAction loadWall,
            com.cysavik.profile.usecase.LoadWallPostAction loadWallPost,
            com.cysavik.profile.usecase.SetViewedStoryUseCase setViewedStory,
            com.cysavik.profile.usecase.WallPostsByIdsAction wallPostsByIds,
            com.cysavik.profile.usecase.ShareUseCase share
    ) {
        return dagger.internal.Preconditions.checkNotNull(
                module.provideProfileSettingsPresenter(
                        loadWall,
                        loadWallPost,
                        setViewedStory,
                        wallPostsByIds,
                        share
                ),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

}
