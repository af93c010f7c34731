/*
 * Shows one editor item, a video or a photo, inside an aspect-ratio frame and reports the frame's
 * size to the host. Arguments read in onCreate pick the branch in onCreateView: a video goes to a
 * VideoContentObs bound to the fragment lifecycle, while a photo is decoded by the presenter's
 * compress interactor and comes back through showBitmap. Each branch sets the aspect ratio first
 * and then registers the layout listener, so size reports begin once content dimensions are known.
 * onDestroyView unregisters the listener and observer, and onDestroy detaches the presenter.
 */
package com.telrorix.presentation.post_proc

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.telrorix.bitmap.CompressBitmapInteractor
import com.cysavik.cnsn.R
import com.cysavik.ui.view.AspectFrameLayout
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

@RequiresApi(18)
class ContentFragment : Fragment(), ContentView {
    private var path: String? = null
    private var contentType: Int = 0
    private lateinit var imageView: ImageView
    private lateinit var aspectFrameLayout: AspectFrameLayout
    private lateinit var surfaceView: SurfaceView
    /**
     * Non-null only for video content, from onCreateView until onDestroyView.
     */
    var videoObserver: VideoContentObs? = null
        private set
    var bitmap: Bitmap? = null
        private set
    private var layoutChangeListener: View.OnLayoutChangeListener? = null

    @Inject
    lateinit var presenter: ContentPresenter

    private var listener: ContentFragmentCallbacks? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ContentFragmentCallbacks, or this cast throws
        // ClassCastException.
        listener = context as ContentFragmentCallbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before attachView, because presenter is a lateinit field that injection fills.
        AndroidSupportInjection.inject(this)
        presenter.attachView(this)
        // Arguments are required; a missing "type" gives 0, which matches neither branch in
        // onCreateView, so no content is loaded.
        arguments!!.apply {
            contentType = getInt("type", 0)
            path = getString("path")
        }

        layoutChangeListener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Sends the frame's current size, not the bounds passed to the callback.
                listener!!.onContentSizeChanged(aspectFrameLayout.width, aspectFrameLayout.height)
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_editor_content, container, false)
        imageView = v.findViewById(R.id.photo)
        aspectFrameLayout = v.findViewById(R.id.playMovie_afl)
        surfaceView = v.findViewById(R.id.surfaceView)
        surfaceView.setZOrderOnTop(false)
        // content type 2 is a video, 1 is a photo
        if (contentType == 2) {
            videoObserver = VideoContentObs(path, surfaceView.holder, object : VideoContentObs.PlaybackListener {
                override fun shouldPlay() = listener!!.isMuted

                override fun isMuted() = listener!!.isPlaybackEnabled

                override fun onVideoSizeChanged(width: Int, height: Int) {
                    aspectFrameLayout.setAspectRatio(width / height.toDouble())
                    aspectFrameLayout.addOnLayoutChangeListener(layoutChangeListener)
                }
            }).apply {
                lifecycle.addObserver(this)
            }
        } else if (contentType == 1) {
            // The presenter was attached to this fragment in onCreate, so BitmapConsumer delivers
            // the decoded Bitmap to showBitmap here.
            presenter.interactor.subscribe(CompressBitmapInteractor.CompressParams(path!!), ContentPresenter.BitmapConsumer<Bitmap>(presenter))
        }
        return v
    }

    override fun showBitmap(photo: Bitmap) {
        bitmap = photo
        imageView.setImageBitmap(photo)
        aspectFrameLayout.setAspectRatio(photo.width / photo.height.toDouble())
        aspectFrameLayout.addOnLayoutChangeListener(layoutChangeListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        layoutChangeListener?.let {
            aspectFrameLayout.removeOnLayoutChangeListener(it)
        }
        videoObserver?.let {
            lifecycle.removeObserver(it)
            videoObserver = null
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun setVideoMuted(muted: Boolean) {
        // Throws when no video is loaded, as for photos or after onDestroyView.
        videoObserver!!.setMuted(muted)
    }

    fun startPlayback() {
        videoObserver!!.seekToStart()
    }

    val progress: Float
        get() = if (videoObserver != null) videoObserver!!.getDurationSeconds() else 0f

    interface ContentFragmentCallbacks {
        fun onContentSizeChanged(width: Int, height: Int)
        val isPlaybackEnabled: Boolean
        val isMuted: Boolean
    }

    override fun onDestroy() {
        super.onDestroy()
        // detachView disposes the compress interactor so a pending decode cannot reach a destroyed
        // view.
        presenter.detachView()
    }

    companion object {
        private val TAG = ContentFragment::class.java.simpleName
    }
}
