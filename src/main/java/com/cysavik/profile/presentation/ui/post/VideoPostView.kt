/*
 * Shows a wall post for a video by inflating the video post layout and binding its likes panel,
 * with the video's thumbnail as the image URI; no playback is handled here.
 */
package com.cysavik.profile.presentation.ui.post

import android.content.Context
import android.os.Build
import android.widget.FrameLayout
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost

class VideoPostView(context: Context, wallPost: WallPost) : WallPostView(context, wallPost) {


    override val imageUri: String
        get() = wallPost.video.thumbnail


    companion object {
        private val TAG = OnePlusVideoPostView::class.java.simpleName
    }

    init {
        StringBuilder("android.os.Build.MANUFACTURER ").append(Build.MANUFACTURER)


        FrameLayout.inflate(context, R.layout.fragment_post_video_ice_cream, this)
        wallPostPanel = findViewById(R.id.panel_likes_comments)
    }
}
