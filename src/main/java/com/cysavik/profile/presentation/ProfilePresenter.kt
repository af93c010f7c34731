/*
 * Binds a WallPostsView to the wall-loading use cases and provides Consumer classes that turn
 * loaded pages, single posts and errors into calls on the view. bindView attaches the view and
 * onFinish detaches it before disposing the two wall loaders. The view-facing consumers look up
 * the view through getMvpView each time they run and cast it to WallPostsView, so they depend on a
 * view being attached when they fire.
 */
package com.cysavik.profile.presentation

import com.cysavik.basemvp.BasePresenter
import com.cysavik.database2.WallPost
import com.cysavik.profile.presentation.ui.views.WallPostsView
import com.cysavik.profile.usecase.LoadWallAction
import com.cysavik.profile.usecase.LoadWallPostAction
import com.cysavik.profile.usecase.SetViewedStoryUseCase
import com.cysavik.ui.MessageHelper
import io.reactivex.functions.Consumer

open class ProfilePresenter<ProfileMvpView : WallPostsView>(val getWallPostsUseCase: LoadWallAction, val getWallPostUseCase: LoadWallPostAction, val setViewedStoryUseCase: SetViewedStoryUseCase) : BasePresenter<ProfileMvpView, Void>() {

    open fun bindView(profileMvpView: ProfileMvpView) {
        attachView(profileMvpView)
    }

    /**
     * Calls detachView first, then disposes both wall loaders.
     */
    open fun onFinish() {
        detachView()

        getWallPostUseCase.dispose()
        getWallPostsUseCase.dispose()
    }

    /**
     * The private constructor leaves NO_OP as the only instance; its Any? type argument lets one
     * object be reused for any element type.
     */
    class EmptyConsumer<T> private constructor() : Consumer<T> {
        @Throws(Exception::class)
        override fun accept(t: T) {
            // no - op
        }

        companion object {
            @JvmField
            val NO_OP = EmptyConsumer<Any?>()
        }
    }

    class WallPostConsumer<T>(private val presenter: ProfilePresenter<*>) : Consumer<T> {
        @Throws(Exception::class)
        override fun accept(t: T) {
            // Assumes the stream emits WallPost; any other value throws ClassCastException here.
            val wallPost = t as WallPost
            val view = presenter.getMvpView() as WallPostsView
            view.showPost(wallPost)
        }
    }

    class LoadErrorConsumer<T>(private val presenter: ProfilePresenter<*>) : Consumer<T> {
        @Throws(Exception::class)
        override fun accept(t: T) {
            // Logs the error, shows the network error message, then sets the view's refreshing
            // state to false.
            val throwable = t as Throwable
            throwable.printStackTrace()
            MessageHelper.showNetworkError()
            val profilePostsMvpView = presenter.getMvpView() as WallPostsView
            profilePostsMvpView.setRefreshing(false)
        }
    }

    class WallPostsLoadConsumer<T>(private val presenter: ProfilePresenter<*>) : Consumer<T> {
        @Throws(Exception::class)
        override fun accept(t: T) {
            // The page's posts and hasMore flag are passed to showPosts without change.
            val wallPage = t as LoadWallAction.WallPage
            val profilePostsMvpView = presenter.getMvpView() as WallPostsView
            profilePostsMvpView.showPosts(wallPage.posts, wallPage.hasMore)
        }
    }

    /**
     * Only logs the error; unlike LoadErrorConsumer, it shows no message and leaves the view
     * alone.
     */
    class ErrorLogConsumer<T> private constructor() : Consumer<T> {
        @Throws(Exception::class)
        override fun accept(t: T) {
            val throwable = t as Throwable
            throwable.printStackTrace()
        }

        companion object {
            @JvmField
            val NO_OP = ErrorLogConsumer<Any?>()
        }
    }

}
