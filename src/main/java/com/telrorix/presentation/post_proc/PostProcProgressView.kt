/*
 * Callbacks a post-processing presenter uses to drive its screen: progress, render and processing
 * start, errors, saved media, created posts, publish state, chosen path and cancel, plus a
 * chat-share query.
 */
package com.telrorix.presentation.post_proc

import com.cysavik.basemvp.MvpView
import com.cysavik.database2.WallPost

interface PostProcProgressView : MvpView {
    fun setProgress(progress: Int)

    fun onRenderStart()

    fun onError(throwable: Throwable)

    fun onProcessingStarted()

    fun onMediaSaved(mediaPath: String)

    fun onPostCreated(contentDestination: ContentDestination, wallPost: WallPost)

    fun onContentPublished(contentDestination: ContentDestination, enabled: Boolean)

    fun onPathSelected(path: String)

    fun isChatShare(): Boolean

    fun onCancel()
}
