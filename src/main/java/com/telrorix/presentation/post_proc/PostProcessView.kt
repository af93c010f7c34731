package com.telrorix.presentation.post_proc

import android.graphics.Bitmap
import com.cysavik.database2.WallPost
import com.pribelio.data.model.Frame
import io.reactivex.Flowable

interface PostProcessView {
    /**
     * Emits frame lists for the video timeline.
     */
    val videoItems: Flowable<List<Frame>>

    /**
     * The screen's background picture, null when there is none.
     */
    val bitmap: Bitmap?

    fun onBackPressed()

    fun showLoading()

    fun hasVideo(): Boolean

    /**
     * The still content that is rendered under the stickers; null for video.
     */
    val previewBitmap: Bitmap?

    fun isLoaded(): Boolean

    fun sendToWall(chatPostType: ContentDestination, post: WallPost)

    /**
     * Path and type describe the content sent to messageType.
     */
    fun sendContent(messageType: ContentDestination, path: String, type: FinalType)

    fun setDestinationEnabled(destination: ContentDestination, enabled: Boolean)
    fun hideProgress()
}
