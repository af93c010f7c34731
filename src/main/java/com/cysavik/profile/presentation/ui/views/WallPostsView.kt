package com.cysavik.profile.presentation.ui.views

import com.cysavik.api.UiCallback
import com.cysavik.basemvp.MvpView
import com.cysavik.database2.WallPost

/**
 * Base interface for views with posts
 */
interface WallPostsView : UiCallback, MvpView {

    /**
     * Shows single [post]
     */
    fun showPost(post: WallPost)

    /**
     * Shows [error]
     */
    fun showError(error: Throwable)

    /**
     * Shows [posts]
     */
    fun showPosts(posts: List<WallPost>, refresh: Boolean)

    /**
     * Sets [loading] state
     */
    fun setLoading(loading: Boolean)

    /**
     * Sets [refreshing] state
     */
    fun setRefreshing(refreshing: Boolean)
}
