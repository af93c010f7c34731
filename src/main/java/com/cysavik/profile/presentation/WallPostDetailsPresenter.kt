/*
 * Holds the like, liked-users and comments use cases for a post-details screen. The nested
 * consumers either ignore a result or ask the bound view to refresh its posts.
 */
package com.cysavik.profile.presentation

import com.cysavik.basemvp.BasePresenter
import com.cysavik.profile.presentation.ui.views.ProfilePostsView
import com.cysavik.profile.usecase.LikeUseCase
import com.cysavik.profile.usecase.LoadPostCommentsAction
import com.cysavik.profile.usecase.LoadPostLikesAction
import io.reactivex.functions.Consumer

class WallPostDetailsPresenter(val likeWallPostUseCase: LikeUseCase,
                               val likedUsersUseCase: LoadPostLikesAction,
                               val getCommentsUseCase: LoadPostCommentsAction) : BasePresenter<ProfilePostsView, Void>() {


    /**
     * Shared do-nothing consumer for like results; the private constructor leaves instance as the
     * only one.
     */
    private class LikeNoOpConsumer private constructor() : Consumer<Any> {
        companion object {

            val instance = LikeNoOpConsumer()
        }

        override fun accept(t: Any?) {
        }
    }

    /**
     * Any like result, including null, makes the view refresh its posts.
     */
    private class LikeDoneConsumer(val presenter: WallPostDetailsPresenter) : Consumer<Any?> {
        override fun accept(t: Any?) {
            presenter.mvpViewNotNull.refreshPosts()
        }

    }

    /**
     * Shared do-nothing consumer for comment results, reachable only through instance.
     */
    private class CommentNoOpConsumer private constructor() : Consumer<Any> {
        companion object {

            val instance = CommentNoOpConsumer()
        }

        override fun accept(t: Any?) {
        }
    }

    /**
     * Same as LikeDoneConsumer, for comment results: any value makes the view refresh its posts.
     */
    private class CommentDoneConsumer(val presenter: WallPostDetailsPresenter) : Consumer<Any?> {
        override fun accept(t: Any?) {
            presenter.mvpViewNotNull.refreshPosts()
        }
    }
}
