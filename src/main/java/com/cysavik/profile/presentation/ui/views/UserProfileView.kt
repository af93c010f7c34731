package com.cysavik.profile.presentation.ui.views

import com.cysavik.basemvp.MvpView
import com.cysavik.database2.User
import com.cysavik.database2.WallPost

/**
 * Profile screen contract: the user, wall posts, like results, errors, and the loading and empty
 * states.
 */
interface UserProfileView : MvpView {

    fun showUser(user: User)

    fun showPost(post: WallPost)

    fun setPostLiked(post: WallPost, result: Boolean)

    fun showError(error: Throwable)

    fun showPosts(posts: List<WallPost>)

    fun setLoading(loading: Boolean)

    fun showDeleteError(error: Throwable)

    fun showEmptyState()

    fun hideEmptyState()

    fun showProgress()
}
