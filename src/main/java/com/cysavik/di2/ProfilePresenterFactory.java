/*
 * Builds ProfilePresenter objects typed to WallPostsView by calling
 * ProfileModule.provideProfilePresenter on a module instance that the factory holds. get resolves
 * the three wall use cases from providers, while the static method makes the same call with values
 * supplied directly. Both reject a null result with NullPointerException.
 */
package com.cysavik.di2;

import javax.inject.Provider;

public final class ProfilePresenterFactory implements dagger.internal.Factory<com.cysavik.profile.presentation.ProfilePresenter<com.cysavik.profile.presentation.ui.views.WallPostsView>> {
    /**
     * Required because provideProfilePresenter is not static. A null module would fail on the
     * first call.
     */
    private ProfileModule module;

    /**
     * Supplies the load wall use case, which is the first argument to the module method.
     */
    private Provider<com.cysavik.profile.usecase.LoadWallAction> loadWallProvider;

    private Provider<com.cysavik.profile.usecase.LoadWallPostAction> loadWallPostProvider;

    /**
     * Supplies the set viewed story use case, which is the last argument.
     */
    private Provider<com.cysavik.profile.usecase.SetViewedStoryUseCase> setViewedStoryProvider;

    /**
     * This constructor is public, unlike those of the static-module factories here, so callers
     * build the factory directly with the module and the three providers.
     */
    public ProfilePresenterFactory(
            ProfileModule module,
            Provider<com.cysavik.profile.usecase.LoadWallAction> loadWallProvider,
            Provider<com.cysavik.profile.usecase.LoadWallPostAction> loadWallPostProvider,
            Provider<com.cysavik.profile.usecase.SetViewedStoryUseCase> setViewedStoryProvider
    ) {
        this.module = module;
        this.loadWallProvider = loadWallProvider;
        this.loadWallPostProvider = loadWallPostProvider;
        this.setViewedStoryProvider = setViewedStoryProvider;
    }

    /**
     * Each call queries all three providers in constructor order and returns a new presenter from
     * the module.
     */
    @Override public com.cysavik.profile.presentation.ProfilePresenter<com.cysavik.profile.presentation.ui.views.WallPostsView> get() {
        return dagger.internal.Preconditions.checkNotNull(
                module.provideProfilePresenter(
                        loadWallProvider.get(),
                        loadWallPostProvider.get(),
                        setViewedStoryProvider.get()
                ),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Lets code that already holds the use cases reuse the module method and its null check
     * without making a factory.
     */
    public static com.cysavik.profile.presentation.ProfilePresenter<com.cysavik.profile.presentation.ui.views.WallPostsView> provideProfilePresenter(
            ProfileModule module,
            com.cysavik.profile.usecase.LoadWallAction loadWall,
            com.cysavik.profile.usecase.LoadWallPostAction loadWallPost,
            com.cysavik.profile.usecase.SetViewedStoryUseCase setViewedStory
    ) {
        return dagger.internal.Preconditions.checkNotNull(
                module.provideProfilePresenter(
                        loadWall,
                        loadWallPost,
                        setViewedStory
                ),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

}
