/*
 * Shows one user's avatar enlarged on its own screen, with the user's server name as the title and
 * the about text as the status. onCreate takes the User from the launching intent, sizes the
 * AvatarView to a square based on the display width, and lets AvatarView load the picture. It also
 * builds an ImageLoadingListener whose completion step writes the loaded bitmap into the
 * ImageLoader disk cache.
 */
package com.cysavik.profile.presentation.ui

import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.cysavik.cnsn.R
import com.cysavik.database2.User
import com.cysavik.ui.activity.LifecycleActivity
import com.cysavik.ui.view.avatar.AvatarView
import com.cysavik.util.image.ImageOptions

class AvatarDetailActivity: LifecycleActivity() {

    private val sizeLabel = "BIG"
    private lateinit var imageLoadingListener: ImageLoadingListener
    // Appearance
    private lateinit var avatar: AvatarView
    private val maxWidth = 1500

    private lateinit var user: User


    /**
     * The User extra must be present, because user is lateinit and is read without a check further
     * down, so a missing extra throws when the title is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_avatar_detail)

        val intent = intent
        if (intent != null) {
            if (intent.hasExtra("afagadgadgczb")) {
                user = intent.getParcelableExtra<Parcelable>("afagadgadgczb") as User
            }
        }
        imageLoadingListener = object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String, view: View?) {
            }

            override fun onLoadingFailed(imageUri: String, view: View?, failReason: FailReason) {
            }

            override fun onLoadingComplete(imageUri: String, view: View?, bitmap: Bitmap) {
                try {
                    val imageLoader = ImageLoader.getInstance()
                    // Prefixing the key with sizeLabel keeps this large copy apart from any entry
                    // stored under the bare URI, and a failing save is only printed as a stack
                    // trace.
                    imageLoader.diskCache.save(sizeLabel + imageUri, bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }


            override fun onLoadingCancelled(imageUri: String, view: View) {
            }
        }

        val title = findViewById<TextView>(R.id.title)
        title.text = user.serverName
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        // region Avatar
        avatar = findViewById<AvatarView>(R.id.avatar)
        val size = getActivity()!!.getWindowManager()
            .getDefaultDisplay()
        val point = Point()
        size.getSize(point)
        var targetWidth = point.x
        // The display width is clamped to maxWidth and then reduced to 80 percent, so a 1080 px
        // screen gives 864 and a 2000 px screen is cut to 1500 and gives 1200.
        targetWidth = 0.8f.let { targetWidth = if (targetWidth > maxWidth) maxWidth else targetWidth; targetWidth * it }.toInt()
        // Height and width get the same value, so the avatar is always square.
        avatar.layoutParams.height = targetWidth
        avatar.layoutParams.width = targetWidth
        // log message, built but not written anywhere
        StringBuilder("mUser ").append(user.avatar)
        avatar.displayUser(user, ImageOptions.getInstance().chatImageOptions, true, false)
        // endregion

        val stat = findViewById<TextView>(R.id.status)
        stat.text = user.notNullAbout
    }

    companion object

}
