/*
 * Shows a wall post's video in an ExoPlayer view, with the blurred thumbnail as its shutter, a tap
 * toggle for the playback controls, a mute button and a zoom layout sized to this view. The player
 * is built in initializePlayer, which attach, refresh and select call, and released in
 * releasePlayer on detach or resume. releasePlayer saves the position so the next player resumes
 * there. select and deselect start or pause playback, gated by shouldAutoPlay. The mute button and
 * the track listener share muted and volume: a selected button means silent, and volume holds the
 * level restored on unmute.
 */
package com.cysavik.profile.presentation.ui.post

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.v4.view.ViewCompat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.alsavio.PlayerActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.otaliastudios.zoom.ZoomLayout
import com.cysavik.app.CysavikApp
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.exoplayer2.ui.PlayerViewImpl
import com.cysavik.profile.presentation.ui.views.WallPostPanel
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.view.BlurLayout
import com.cysavik.util.AppUtils
import com.cysavik.util.image.ImageOptions

class OnePlusVideoPostView(context: Context, wallPost: WallPost, private val isAutoPlay: Boolean) : WallPostView(
    context, wallPost) {

    /**
     * Null until initializePlayer builds it and again after releasePlayer, so most uses go through
     * ?. or follow the build.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Saved by releasePlayer together with playbackWindow and passed to seekTo when the next
     * player is built, so playback resumes where it stopped; both start at zero, the start of the
     * first window.
     */
    private var playbackPosition: Long = 0
    private var playbackWindow: Int = 0
    private var playWhenReady: Boolean = false
    /**
     * Level restored when the mute button is deselected; initializePlayer takes it from the new
     * player, and resetMute sets it to 0 when no player exists.
     */
    private var volume: Float = 0.toFloat()
    private var layoutRunnable: Runnable? = null
    /**
     * Starts true so the button can toggle sound before tracks are known; the track listener in
     * initializePlayer then overwrites it, and the button only toggles sound while it is true.
     */
    private var muted: Boolean = false
    private lateinit var playerView: PlayerViewImpl
    private var zoomLayout: ZoomLayout? = null
    private lateinit var playbackControl: View
    private lateinit var muteButton: ImageView
    private lateinit var progressBar: View
    private var userVisible: Boolean = false


    private val playerListener = object : Player.EventListener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // INVISIBLE rather than GONE keeps the spinner's space in the layout while it is
            // hidden.
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.INVISIBLE
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {

        }

        override fun onPlayerError(error: ExoPlaybackException) {

        }

    }


    /**
     * muteButton must be found before resetMute runs because resetMute selects it; player is still
     * null here, so resetMute only sets volume to 0.
     */
    init {
        muted = true
        FrameLayout.inflate(context, R.layout.fragment_post_video_one_plus, this)
        wallPostPanel = findViewById<View>(R.id.panel_likes_comments) as WallPostPanel
        playerView = findViewById<View>(R.id.video_view) as PlayerViewImpl
        zoomLayout = findViewById<View>(R.id.zoom_layout) as ZoomLayout?
        playbackControl = findViewById(R.id.profile_playback_control)
        muteButton = findViewById<View>(R.id.profile_mute) as ImageView
        muteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (view == null) return
                if (!muted) {
                    // With muted false the click only shows a toast near the top, offset by 100
                    // dp, and leaves the volume and the selection as they are.
                    MessageHelper.showStringToastAt(R.string.sanity_check_video_sound, Toast.LENGTH_SHORT, Gravity.TOP, AppUtils.dpToPx(100, context))
                    return
                }
                // Deselecting restores the saved volume and selecting sets it to 0; with no player
                // only the button state changes.
                if (view.isSelected) {
                    view.isSelected = false
                    player?.volume = volume
                } else {
                    view.isSelected = true
                    player?.volume = 0f
                }
            }
        })
        resetMute()
        progressBar = findViewById(R.id.progress)
        userVisible = true


    }



    private fun resetMute() {
        muteButton.isSelected = true
        player?.setVolume(0f) ?: let {
            volume = 0f }
    }


    /**
     * Intercepts whenever this view's own onTouchEvent handles the event, which takes the gesture
     * away from children such as the zoom layout.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return onTouchEvent(ev)
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Loads the thumbnail asynchronously: a failure shows a network error, and a success is
        // blurred and used as the player view's shutter.
        val simpleImageListener = object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                MessageHelper.showNetworkError()
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                // A result that arrives after detach is dropped, so no blur work touches a
                // detached view.
                if (!ViewCompat.isAttachedToWindow(this@OnePlusVideoPostView)) {
                    return
                }
                loadedImage?.let { bitmap ->
                    val blurLayout = findViewById<View>(R.id.blur_layout) as BlurLayout
                    val blurredBitmap = blurLayout.blur(bitmap)
                    val shutterDrawable = BitmapDrawable(resources, blurredBitmap)
                    playerView.setShutterView(shutterDrawable)
                }

            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {

            }
        }
        ImageLoader.getInstance().loadImage(wallPost.video.thumbnail, ImageOptions.getInstance().getThumbOptions(), simpleImageListener)
        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                // Only ACTION_UP toggles the controls. Returning true consumes the whole gesture.
                // userVisible is true while the controls are hidden, and shouldAutoPlay requires it.
                if (motionEvent!!.actionMasked == MotionEvent.ACTION_UP) {
                    if (playbackControl.visibility == View.VISIBLE) {
                        userVisible = true
                        playbackControl.visibility = View.GONE
                        player?.playWhenReady = true
                    } else {
                        userVisible = false
                        playbackControl.visibility = View.VISIBLE
                        player?.playWhenReady = false
                    }
                }
                return true
            }
        })

        // A player is only built when the action listener allows liking. Otherwise select() can
        // still create one later, through shouldAutoPlay.
        wallPostActionListener?.let {
            if (it.canLike()) {
                initializePlayer()
            }
        }

        // Runs after 50 ms on the app's main handler so that width and height are already
        // measured; the step is skipped when the layout has no zoom_layout.
        zoomLayout?.let { zoomLayout ->
            layoutRunnable = object : Runnable {
                override fun run() {
                    val vg = playerView.layoutParams
                    vg.height = height
                    vg.width = width
                    zoomLayout.layoutParams = vg
                    playerView.layoutParams = vg
                    zoomLayout.engine.setMinZoom(1f, 0)
                    zoomLayout.engine.setMaxZoom(2f, 0)
                    // The engine is cleared now and again on the zoom layout's next queued
                    // message, after the new layout params have been set.
                    zoomLayout.engine.clear()
                    zoomLayout.post {
                        zoomLayout.engine.clear()
                    }
                }
            }
            CysavikApp.getInstance().mainHandler.postDelayed(layoutRunnable,50)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releasing here also saves the position for a later reattach, and removing the pending
        // runnable stops it from resizing views after detach.
        releasePlayer()
        layoutRunnable?.let {
            CysavikApp.getInstance().mainHandler.removeCallbacks(it)
        }

    }


    private fun pausePlayback() {
        player?.playWhenReady = false
    }

    /**
     * Each select silences the player and clears userVisible's blocking state, then either starts
     * playback or pauses, depending on shouldAutoPlay.
     */
    override fun select() {
        super.select()
        resetMute()
        userVisible = true
        if (shouldAutoPlay) {
            // let returns Unit, which is non-null, so the elvis branch runs only when no player
            // exists; initializePlayer then starts playback because shouldAutoPlay is true.
            player?.let {
                playbackControl.visibility = View.GONE
                player?.playWhenReady = true

            } ?: initializePlayer()
        } else {
            pausePlayback()
        }
    }



    override fun deselect() {
        super.deselect()
        pausePlayback()
    }

    /**
     * Builds a looping player only when none exists, seeks it to the saved window and position,
     * and hooks up the track and buffering listeners.
     */
    private fun initializePlayer() {
        if (player == null) {
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
            // activity!! throws if activity is null, so a player can only be built while the view
            // has an activity.
            player = SimpleExoPlayer.Builder(activity!!).setTrackSelector(trackSelector).build()
            playerView.setPlayer(player)
            player!!.repeatMode = Player.REPEAT_MODE_ALL
            player!!.playWhenReady = shouldAutoPlay
            player!!.seekTo(playbackWindow, playbackPosition)
            player!!.addListener(object : Player.EventListener {
                override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                    super.onTracksChanged(trackGroups, trackSelections)
                    trackGroups.let {
                        // more than one track group: the video has an audio track
                        muted = trackGroups.length > 1
                    }
                }
            })

            // The player's starting volume is kept for unmute before it is silenced; the button is
            // selected after resetMute, so a new player starts at 0.
            volume = player!!.volume
            if (muteButton.isSelected) {
                player!!.volume = 0f
            }
            player?.addListener(playerListener)
        }

        // This part runs on every call, so calling again with a live player re-prepares it;
        // passing false for resetPosition and resetState keeps the seek made above.
        val video = wallPost.getVideo()
        val uri = Uri.parse(video.url)
        CysavikApp.getInstance()
        val mediaSource = PlayerActivity.buildMediaSource(uri)
        player!!.prepare(mediaSource, false, false)

    }


    override val imageUri: String
        get() = wallPost.video.thumbnail

    override fun refresh() {
        super.refresh()
        wallPostActionListener?.let {
            if (it.canLike()) {
                initializePlayer()
            }
        }
    }

    /**
     * Resuming releases any live player and saves its position; a later select, or a refresh whose
     * listener allows liking, builds a new one.
     */
    override fun onResume() {
        super.onResume()
        releasePlayer()
    }

    /**
     * Drops the thumbnail from the image loader's disk and memory caches, so the next loadImage
     * for it cannot be served from cache.
     */
    override fun onPause() {
        super.onPause()
        val uil = ImageLoader.getInstance()
        uil.diskCache.remove(wallPost.video.thumbnail)
        uil.memoryCache.remove(wallPost.video.thumbnail)
    }


    /**
     * Saves position, window and the play flag before release, then clears player so
     * initializePlayer builds a fresh one; does nothing when no player exists.
     */
    private fun releasePlayer() {
        player?.let { v ->
            playbackPosition = v.currentPosition
            playbackWindow = v.currentWindowIndex
            playWhenReady = v.playWhenReady
            v.removeListener(playerListener)
            v.release()
            player = null
        }
    }


    /**
     * True only when the view is selected and VISIBLE, the listener exists and allows liking, and
     * userVisible is set; a null listener gives false. Example: a selected, visible post whose
     * listener's canLike returns false yields false, so select pauses instead of playing.
     */
    private val shouldAutoPlay: Boolean
        get() = wallPostActionListener?.let { actionListener ->
            mSelected && visibility == View.VISIBLE  && actionListener.canLike() && userVisible
        } ?: false


    companion object {

        private val TAG = OnePlusVideoPostView::class.java.simpleName
        private val ONE_PLUS_MANUFACTURER = "OnePlus"
    }

}
