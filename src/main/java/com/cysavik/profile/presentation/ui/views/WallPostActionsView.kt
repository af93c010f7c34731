package com.cysavik.profile.presentation.ui.views

import com.cysavik.database2.WallPost

/**
 * Adds actions with posts
 */
interface WallPostActionsView : WallPostsView {

    /**
     * Removes single [post]
     */
    fun removePost(post: WallPost)

    /**
     * Reloads posts
     */
    fun reloadPosts()
}
