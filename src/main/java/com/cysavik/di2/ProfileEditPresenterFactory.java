/*
 * Builds WallPostDetailsPresenter objects by passing three resolved use cases to
 * ProfileModule.provideProfileEditPresenter. Unlike the static-module factories, it keeps a
 * ProfileModule object, because that method is an instance method. The same call is offered in two
 * forms: get resolves the providers, while the static method takes a module and values that are
 * already resolved.
 */
package com.cysavik.di2;

import javax.inject.Provider;

public final class ProfileEditPresenterFactory implements dagger.internal.Factory<com.cysavik.profile.presentation.WallPostDetailsPresenter> {
    /**
     * Must be non-null, because both get and the static method call through it.
     */
    private ProfileModule module;

    private Provider<com.cysavik.profile.usecase.LikeUseCase> likeProvider;

    private Provider<com.cysavik.profile.usecase.LoadPostLikesAction> loadPostLikesProvider;

    private Provider<com.cysavik.profile.usecase.LoadPostCommentsAction> loadPostCommentsProvider;

    /**
     * This constructor is public, so callers build the factory directly rather than through a
     * create method.
     */
    public ProfileEditPresenterFactory(
            ProfileModule module,
            Provider<com.cysavik.profile.usecase.LikeUseCase> likeProvider,
            Provider<com.cysavik.profile.usecase.LoadPostLikesAction> loadPostLikesProvider,
            Provider<com.cysavik.profile.usecase.LoadPostCommentsAction> loadPostCommentsProvider
    ) {
        this.module = module;
        this.likeProvider = likeProvider;
        this.loadPostLikesProvider = loadPostLikesProvider;
        this.loadPostCommentsProvider = loadPostCommentsProvider;
    }

    /**
     * Use cases are fetched in the order like, post likes, post comments, and none is cached, so
     * each call yields a fresh presenter. A null from the module throws NullPointerException.
     */
    @Override public com.cysavik.profile.presentation.WallPostDetailsPresenter get() {
        return dagger.internal.Preconditions.checkNotNull(module.provideProfileEditPresenter(likeProvider.get(), loadPostLikesProvider.get(), loadPostCommentsProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Static variant for callers that already hold the dependencies. It applies the same null
     * check without building a factory.
     */
    public static com.cysavik.profile.presentation.WallPostDetailsPresenter provideProfileEditPresenter(
            ProfileModule module,
            com.cysavik.profile.usecase.LikeUseCase like,
            com.cysavik.profile.usecase.LoadPostLikesAction loadPostLikes,
            com.cysavik.profile.usecase.LoadPostCommentsAction loadPostComments
    ) {
        return dagger.internal.Preconditions.checkNotNull(
                module.provideProfileEditPresenter(like, loadPostLikes, loadPostComments),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

}
