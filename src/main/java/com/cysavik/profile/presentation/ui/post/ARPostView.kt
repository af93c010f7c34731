/*
 * Shows a wall post that carries an AR object as two parallax preview images, an optional text
 * bubble and a button that opens the AR viewer. The constructor inflates the layout, binds both
 * image views, loads each media attachment's preview into the side its isLeft flag picks, and
 * places both images from the window height. select and deselect start and stop the parallax
 * motion of both images. onPause evicts the previews from the image loader's disk and memory
 * caches.
 */
package com.cysavik.profile.presentation.ui.post

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import com.cysavik.ar.ARState
import com.cysavik.ar.ShowARActivity
import com.cysavik.cnsn.R
import com.cysavik.database2.ARMediaAttach
import com.cysavik.database2.WallPost
import com.cysavik.cache.CacheDatabase2
import com.cysavik.model.chat.CurrentUser
import com.cysavik.profile.presentation.ui.views.BubbleTextView
import com.cysavik.profile.presentation.ui.views.WallPostPanel
import com.cysavik.profile.presentation.ui.views.palallax.ParallaxImageView
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.image.ImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.MemoryCacheUtils

@SuppressLint("ViewConstructor")
class ARPostView(context: Context,
                 wallPost: WallPost) : WallPostView(context, wallPost) {
    /**
     * Receives previews of attachments whose isLeft is true; its top margin is a quarter of the
     * window height.
     */
    private val leftImage: ParallaxImageView
    /**
     * Receives every attachment whose isLeft is false; its top margin is a fifth of the window
     * height.
     */
    private val rightImage: ParallaxImageView

    /**
     * Top margins come from the bottom edge of the activity's decor view, so a decor view ending
     * at 2000 px gives 500 px on the left and 400 px on the right; the !! means this throws if the
     * view has no activity.
     */
    private fun adjustMargins() {
        val params = leftImage.layoutParams as FrameLayout.LayoutParams
        params.topMargin = (activity!!.window.decorView.bottom * 0.25).toInt()
        leftImage.layoutParams = params

        val rightParams = rightImage.layoutParams as FrameLayout.LayoutParams
        rightParams.topMargin = (activity!!.window.decorView.bottom * 0.20).toInt()
        rightImage.layoutParams = rightParams
    }

    override val imageUri: String
        get() = "drawable://2131231439"

    init {
        // the AR object needs a DAO session to resolve its relations
        wallPost.notSafeArObj?.__setDaoSession(CacheDatabase2.getCallbacks())
        // With this view as root, inflate attaches the layout to it, so the lookups below search
        // this view's children.
        val view = FrameLayout.inflate(context, R.layout.fragment_post_ar, this)
        wallPostPanel = view.findViewById<View>(R.id.panel_likes_comments) as WallPostPanel
        // The click does nothing while there is no activity, and the analytics event is sent only
        // when the post's owner is not the current user.
        view.findViewById<View>(R.id.discover_ar).setOnClickListener {
            val activity = this@ARPostView.activity
            if (activity != null) {
                ShowARActivity.start(activity, ARState.SHOWING_RECEIVED_REGULAR_AR_MESSAGE, wallPost.owner, wallPost.ar_object)
                if (wallPost.owner_rel_id != CurrentUser.getCurrentUserId()) {
                    GoogleAnalyticsTracker.sendEvent("Friend profile", "Open AR")
                }
            }
        }
        leftImage = view.findViewById<View>(R.id.left_content) as ParallaxImageView
        rightImage = view.findViewById<View>(R.id.right_content) as ParallaxImageView
        // Margins are set now and again through post, because the decor view's bottom can still be
        // zero before its first layout.
        adjustMargins()
        // Several attachments on the same side target one image view, so a later display call
        // replaces an earlier one; a null list leaves both images empty.
        val attaches: List<ARMediaAttach>? = wallPost.ar_object.media
        if (attaches != null) {
            for (attach in attaches) {
                ImageLoader.getInstance().displayImage(attach.previewUrl, if (attach.isLeft) leftImage else rightImage, ImageOptions.getInstance().groupOptions)
            }
        }
        // TextUtils.isEmpty treats null as empty, so the bubble keeps its layout visibility unless
        // the AR object has real text.
        if (!TextUtils.isEmpty(wallPost.ar_object.text)) {
            val text = view.findViewById<View>(R.id.text) as BubbleTextView
            text.visibility = View.VISIBLE
            text.setText(wallPost.ar_object.text)
        }
        post { adjustMargins() }
    }

    /**
     * Parallax starts after the base class handles selection, and deselect stops it, so the two
     * are expected in pairs.
     */
    override fun select() {
        super.select()
        ARPostView::class.java.simpleName
        leftImage.startParallax()
        rightImage.startParallax()
    }

    override fun deselect() {
        super.deselect()
        ARPostView::class.java.simpleName

        leftImage.stopParallax()
        rightImage.stopParallax()
    }

    /**
     * Dropping each preview from both caches means a later display must load it again from its
     * URL.
     */
    override fun onPause() {
        super.onPause()
        val attaches: List<ARMediaAttach>? = wallPost.ar_object.media
        if (attaches != null) {
            for (attach in attaches) {
                ImageLoader.getInstance().diskCache.remove(attach.previewUrl)
                if (attach.isLeft) {
                    MemoryCacheUtils.removeFromCache(attach.previewUrl, ImageLoader.getInstance().memoryCache)
                } else {
                    MemoryCacheUtils.removeFromCache(attach.previewUrl, ImageLoader.getInstance().memoryCache)
                }
            }
        }
    }
}
