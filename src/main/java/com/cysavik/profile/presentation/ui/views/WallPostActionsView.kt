package com.cysavik.profile.presentation.ui.views

import com.cysavik.database2.WallPost

/**
 * Adds actions with posts
 */
interface WallPostActionsView : WallPostsView {

    /**
     * Shows a post that was just posted to the wall
     */
    fun onContentUploaded(wallPost: WallPost)

    /**
     * Tells that a post could not be added (the wall holds at most ten items)
     */
    fun showMaxItemsMessage()
}
