/*
 * Shows a wall post whose content is one image in a zoomable PhotoView over a blurred copy of the
 * same bitmap. The constructor inflates the layout and binds the panel and image view. Each attach
 * to a window loads the image and installs a touch handler that turns press and release into like
 * feedback. onPause evicts the image from the loader's caches.
 */
package com.cysavik.profile.presentation.ui.post

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.ViewCompat
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.github.chrisbanes.photoview.PhotoView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.MemoryCacheUtils
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.view.BlurLayout
import com.cysavik.util.image.ImageOptions

@SuppressLint("ViewConstructor")
class ImagePostView(context: Context, wallPost: WallPost) : WallPostView(context, wallPost) {

    val image: PhotoView

    override val imageUri: String
        get() = wallPost.image.url

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Loading starts on every attach, not once at construction; a failure only shows a network
        // error and leaves the image empty.
        ImageLoader.getInstance().loadImage(wallPost.image.url, ImageOptions.getInstance().thumbOptions, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                MessageHelper.showNetworkError()
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                // If the view was detached while loading, the bitmap is dropped instead of being
                // set on a view that is off screen.
                if (!ViewCompat.isAttachedToWindow(this@ImagePostView)) {
                    return
                }
                if (loadedImage != null) {
                    ImagePostView::class.java.simpleName
                    StringBuilder(" onLoadingComplete bitmap w=").append(loadedImage.width).append(" h=")
                            .append(loadedImage.height).append(" view w=").append(image.width)
                            .append(" h=").append(image.height)
                    // Portrait bitmaps are cropped to fill the view, so 600x900 gets CENTER_CROP,
                    // while square or landscape ones keep the view's current scale type.
                    if (loadedImage.width < loadedImage.height) {
                        image.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                    // The same bitmap feeds both the photo view and the blur layout behind it.
                    image.setImageBitmap(loadedImage)
                    (findViewById(R.id.blur_layout) as BlurLayout).blur(loadedImage)
                }
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {

            }
        })
        // Double tap is switched off, and the touch listener below takes over all gestures.
        image.setOnDoubleTapListener(null)
        // Pressing down reports a like as active and fades the panel out; releasing or cancelling
        // resets zoom to 1, reports it inactive and fades the panel back in.
        image.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                image.setScale(1f)
                wallPostActionListener?.onLikeChanged(false)
                wallPostPanel.animate().alpha(1f)
            } else if (event.action == MotionEvent.ACTION_DOWN) {
                wallPostActionListener?.onLikeChanged(true)
                wallPostPanel.animate().alpha(0f)
            }
            // Single-finger events are consumed here and never reach the attacher, so only
            // gestures with two or more pointers, such as pinch, can zoom.
            if (event.pointerCount == 1) {
                return@setOnTouchListener true
            }
            image.attacher.onTouch(v, event)
        }
    }

    init {
        ImagePostView::class.java.simpleName
        StringBuilder("init ").append(this.hashCode())
        FrameLayout.inflate(context, R.layout.fragment_post_image, this)
        wallPostPanel = findViewById(R.id.panel_likes_comments)
        image = findViewById<View>(R.id.image) as PhotoView
    }

    /**
     * With the URL gone from both caches, the next attach loads the image again from the network.
     */
    override fun onPause() {
        super.onPause()
        ImageLoader.getInstance().diskCache.remove(wallPost.image.url)
        MemoryCacheUtils.removeFromCache(wallPost.image.url, ImageLoader.getInstance().memoryCache)
    }

}
