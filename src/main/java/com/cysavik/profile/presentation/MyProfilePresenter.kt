/*
 * Presents the current user's own profile wall on top of ProfilePresenter. ProfilePresenter
 * receives the wall, single-post and viewed-story use cases, while this class adds an update-check
 * use case and a share use case and disposes of both in onFinish. loadPosts fetches the current
 * user's wall and pushes the page to the bound view. postArToWall shares an AR object as a wall
 * post and switches the view's loading state on and off around the request. The nested Consumer
 * classes hold the same view callbacks as standalone objects, each reaching the view through the
 * presenter it is given.
 */
package com.cysavik.profile.presentation

import com.cysavik.database2.ChatARObject
import com.cysavik.database2.WallPost
import com.cysavik.model.chat.CurrentUser
import com.cysavik.profile.presentation.ui.views.WallPostActionsView
import com.cysavik.profile.usecase.LoadWallAction
import com.cysavik.profile.usecase.LoadWallPostAction
import com.cysavik.profile.usecase.SetViewedStoryUseCase
import com.cysavik.profile.usecase.ShareUseCase
import com.cysavik.profile.usecase.WallPostsByIdsAction
import io.reactivex.functions.Consumer

class MyProfilePresenter(
        getWallPostsUseCase: LoadWallAction,
        getWallPostUseCase: LoadWallPostAction,
        setViewedStoryUseCase: SetViewedStoryUseCase,
        val checkProfileUpdatesUseCase: WallPostsByIdsAction,
        val profileUploadContentUseCase: ShareUseCase)
    : ProfilePresenter<WallPostActionsView>(getWallPostsUseCase, getWallPostUseCase, setViewedStoryUseCase) {

    override fun bindView(profileMvpView: WallPostActionsView) {
        super.bindView(profileMvpView)
    }

    override fun onFinish() {
        super.onFinish()
        // Runs after the base cleanup; only this class holds these two use cases, so only it
        // disposes of them.
        profileUploadContentUseCase.dispose()
        checkProfileUpdatesUseCase.dispose()
    }

    /**
     * Handles the update check. True reloads the current user's wall through loadPosts; false leaves
     * the view alone.
     */
    internal class UpdateCheckConsumer(val presenter: MyProfilePresenter) : Consumer<Any> {
        override fun accept(t: Any) {
            "checkUpdates need update $t"
            // Only a Boolean true triggers a reload; any other value, Boolean or not, is ignored.
            if (t == true) {
                presenter.loadPosts()
            }
        }

    }

    fun loadPosts() {
        val userId = CurrentUser.getCurrentUserId()
        // The params carry the current user's id and the view itself; on success the page's posts
        // and hasMore flag go to the view, and on failure the throwable is printed and handed to
        // showError.
        getWallPostsUseCase.subscribeWithError(LoadWallAction.WallParams(userId, mvpViewNotNull),
                { wallPage ->
                    mvpViewNotNull.showPosts(wallPage.posts, wallPage.hasMore)
                },
                { t ->
                    t.printStackTrace()
                    mvpViewNotNull.showError(t)
                })
    }

    fun postArToWall(chatARObject: ChatARObject) {
        "MyProfileFragment postArToWall ${chatARObject}"
        // Loading is switched on before the request and off in both callbacks, so each outcome
        // clears it.
        mvpViewNotNull.setLoading(true)
        profileUploadContentUseCase.subscribeWithError(ShareUseCase.ShareParams(WallPost.TYPES.AR, chatARObject),
                { t ->
                    mvpViewNotNull.setLoading(false)
                    // The emitted value is cast to WallPost, so the share use case must emit one
                    // here; anything else throws ClassCastException inside the callback.
                    mvpViewNotNull.onContentUploaded(t as WallPost)
                },
                { t ->
                    mvpViewNotNull.setLoading(false)
                    t.printStackTrace()
                    // Every share failure, whatever its cause, is reported to the user as the
                    // max-items message.
                    mvpViewNotNull.showMaxItemsMessage()
                })
    }

    internal class ErrorLoggingConsumer private constructor() : Consumer<Throwable> {
        companion object {

            /**
             * The single shared instance; the private constructor leaves this as the only way to
             * get one.
             */
            val errorPrinter = ErrorLoggingConsumer()
        }

        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Same steps as the success lambda in postArToWall, packaged as a standalone consumer bound to
     * a presenter.
     */
    internal class ArPostSuccessConsumer(val presenter: MyProfilePresenter) : Consumer<Any> {
        override fun accept(t: Any) {
            presenter.mvpViewNotNull.setLoading(false)
            presenter.mvpViewNotNull.onContentUploaded(t as WallPost)
        }
    }

    /**
     * Same as the error lambda in postArToWall: any error is printed, ends loading and shows the
     * max-items message.
     */
    internal class ArPostErrorConsumer(val presenter: MyProfilePresenter) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            error.printStackTrace()
            presenter.mvpViewNotNull.setLoading(false)
            presenter.mvpViewNotNull.showMaxItemsMessage()
        }
    }

    /**
     * Identical in behaviour to ArPostSuccessConsumer.
     */
    internal class ArPostSuccessAltConsumer(val presenter: MyProfilePresenter) : Consumer<Any> {
        override fun accept(t: Any) {
            presenter.mvpViewNotNull.setLoading(false)
            presenter.mvpViewNotNull.onContentUploaded(t as WallPost)
        }
    }

    /**
     * Identical in behaviour to ArPostErrorConsumer.
     */
    internal class ArPostErrorAltConsumer(val presenter: MyProfilePresenter) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            error.printStackTrace()
            presenter.mvpViewNotNull.setLoading(false)
            presenter.mvpViewNotNull.showMaxItemsMessage()
        }
    }
}
