/*
 * Provides three profile presenters built from profile use cases. The provider methods are final
 * instance methods, so any factory that calls them needs a ProfileModule object. The two wall
 * presenters share the load wall, load wall post and set viewed story use cases.
 */
package com.cysavik.di2;

import dagger.Provides;

@dagger.Module(includes = BaseModule2.class)
public final class ProfileModule {

    /**
     * Builds the presenter typed to WallPostsView. The diamond operator takes that type argument
     * from the return type.
     */
    @Provides
    final com.cysavik.profile.presentation.ProfilePresenter<com.cysavik.profile.presentation.ui.views.WallPostsView> provideProfilePresenter(
            com.cysavik.profile.usecase.LoadWallAction loadWall,
            com.cysavik.profile.usecase.LoadWallPostAction loadWallPost,
            com.cysavik.profile.usecase.SetViewedStoryUseCase setViewedStory
    ) {
        return new com.cysavik.profile.presentation.ProfilePresenter<>(loadWall, loadWallPost, setViewedStory);
    }

    /**
     * Returns MyProfilePresenter and takes two more use cases than provideProfilePresenter: posts
     * by ids and share.
     */
    @Provides
    final com.cysavik.profile.presentation.MyProfilePresenter provideProfileSettingsPresenter(
            com.cysavik.profile.usecase.LoadWallAction loadWall,
            com.cysavik.profile.usecase.LoadWallPostAction loadWallPost,
            com.cysavik.profile.usecase.SetViewedStoryUseCase setViewedStory,
            com.cysavik.profile.usecase.WallPostsByIdsAction wallPostsByIds,
            com.cysavik.profile.usecase.ShareUseCase share
    ) {
        return new com.cysavik.profile.presentation.MyProfilePresenter(loadWall, loadWallPost, setViewedStory, wallPostsByIds, share);
    }

    /**
     * Builds the single-post presenter from the like, post likes and post comments use cases. The
     * wall presenters use none of these.
     */
    @Provides
    final com.cysavik.profile.presentation.WallPostDetailsPresenter provideProfileEditPresenter(
            com.cysavik.profile.usecase.LikeUseCase like,
            com.cysavik.profile.usecase.LoadPostLikesAction loadPostLikes,
            com.cysavik.profile.usecase.LoadPostCommentsAction loadPostComments
    ) {
        return new com.cysavik.profile.presentation.WallPostDetailsPresenter(like, loadPostLikes, loadPostComments);
    }

}
