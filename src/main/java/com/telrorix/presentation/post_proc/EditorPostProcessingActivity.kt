/*
 * Hosts the post-capture editor for one photo or video. It wires together a content fragment that
 * shows the media, a drag overlay that holds stickers and one recorded audio marker, and a
 * controls panel. Sticker, audio-recording, export and share panels are swapped into the shared
 * R.id.top container on the back stack. Controls-panel callbacks go either to the presenter, which
 * prepares the content and calls back here as view and router, or to an export fragment that is
 * added on top. The activity then finishes with a result code or shows the share screen.
 * PlayController pauses and resumes video and overlay audio together on pause, on resume and
 * whenever the back stack changes, but it skips resuming while an export or share fragment is on
 * top.
 */
package com.telrorix.presentation.post_proc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.telrorix.presentation.main.control.ControlPanel
import com.cysavik.app.CysavikApp
import com.cysavik.ar.share.ShareCallback
import com.cysavik.ar.share.ShareFragment
import com.cysavik.cnsn.R
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.ChatAudio
import com.cysavik.database2.GeoPoint
import com.cysavik.database2.Sticker
import com.cysavik.database2.WallPost
import com.cysavik.domain_layer.chatter.Chatter
import com.cysavik.events.Event
import com.cysavik.model.chat.AudioRecorder
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.CreateNewChatActivity
import com.cysavik.ui.fragment.editor.EditorV2Fragment
import com.cysavik.ui.overlay.camera.DragStickerFragment
import com.cysavik.ui.view.AudioRecordView
import com.cysavik.ui.view.chat.attachments.AudioRecordFragment
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment.StickerEventListener
import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchFragment
import com.cysavik.ui.view.sticker.ResizableSticker
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import com.cysavik.util.ids.StickerFrameCache
import com.telrorix.presentation.post_proc.stickers.StickersPanelFragment
import com.pribelio.data.model.Frame
import dagger.android.AndroidInjection
import de.greenrobot.event.EventBus
import javax.inject.Inject

/**
 * Requires API 18. Acts as the single callback target for the content fragment, the controls
 * panel, the sticker overlay, sticker search, the share fragment and the presenter's views, so
 * those components only reach each other through this activity.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class EditorPostProcessingActivity : BaseAppCompatActivity(), ContentFragment.ContentFragmentCallbacks, PostProcessingControlsFragment.ControlsListener, FinalContentView, PostProcessingView, PostProcessView, ShareCallback, DragStickerFragment.DragListener, StickerSearchFragment.StickerSearchHost, StickerEventListener {

    /**
     * Filled by AndroidInjection at the very start of onCreate, before attachView is called on it.
     */
    @Inject
    lateinit var presenter: FinalContentPresenter
    /**
     * The value 1 is treated as a still image and 2 as a video throughout, for example in the
     * analytics screen names. It defaults to 1 when the extra is missing.
     */
    private var contentType = 1
    /**
     * The R.id.top container view; its touches are forwarded to the sticker overlay and its clicks
     * close an open sticker or mic panel.
     */
    private var touchOverlay: View? = null
    private var editorFragment: ContentFragment? = null
    private var bottomPanel: PostProcessingControlsFragment? = null
    private var stickersFragment: StickersPanelFragment? = null
    private var stickerOverlay: DragStickerFragment? = null
    private var attachmentsFragment: AudioRecordFragment? = null
    private var exportFragment: PostProcessingFragment? = null
    /**
     * Source media path from the launch intent or saved state; it is handed to ContentFragment and
     * unwrapped with !! in openDestination, so it must be present.
     */
    private var path: String? = null
    private var fromGallery: Boolean = false
    /**
     * Decoded from bgPath in onCreate, shown behind the content, exposed through the bitmap
     * property and recycled in onDestroy.
     */
    private var background: Bitmap? = null
    private var bgPath: String? = null
    private var arShareFragment: ShareFragment? = null
    /**
     * Time of the last accepted openDestination call, used to drop repeat taps within one second.
     */
    private var lastUseTime: Long = 0
    private var openFrom: EditorV2Fragment.OpenFrom? = null
    private var playController: PlayController? = null
    /**
     * Read only from the launch intent; when true, openDestination picks the export type for video
     * even without stickers or audio.
     */
    private var isAnimationPlaying: Boolean = false

    /**
     * Mirrors the selected state of the controls panel's mute button; setMuted, onStickerRemoved
     * and PlayController use it to decide whether overlay audio follows playback.
     */
    override val isPlaybackEnabled: Boolean
        get() = bottomPanel!!.muteButton.isSelected

    /**
     * True only when the controls panel and its play button exist and the button is not selected;
     * unlike isPlaybackEnabled it tolerates a missing panel.
     */
    val isManualPlaying: Boolean
        get() = bottomPanel != null && bottomPanel!!.playButton != null && !bottomPanel!!.playButton.isSelected

    /**
     * False while an export or share fragment is on top, while the activity is paused, or when
     * manual playing is off.
     */
    override val isMuted: Boolean
        get() = !isSendingContent && !isPaused() && isManualPlaying

    /**
     * Detects export or share by the name of the top back stack entry. PostProcessingFragment and
     * ShareFragment are pushed with their class names as entry names, so an empty stack or any
     * other panel on top yields false.
     */
    val isSendingContent: Boolean
        get() {
            val backStackEntryCount = supportFragmentManager.backStackEntryCount
            if (backStackEntryCount <= 0) {
                return false
            }
            val backStackEntryAt = supportFragmentManager.getBackStackEntryAt(backStackEntryCount - 1)
            return backStackEntryAt.name == PostProcessingFragment::class.java.name || backStackEntryAt.name == ShareFragment::class.java.name
        }

    override fun getOpenFrom(): EditorV2Fragment.OpenFrom? = openFrom

    /**
     * The sticker button stays visible while the overlay holds fewer stickers than the limit; for
     * example, with a limit of 4, three stickers keep it visible and four hide it.
     */
    override fun isStickerVisible(): Boolean = stickerOverlay!!.stickers.size < stickersCountLimit()

    /**
     * The mic is offered only until an audio recording has been attached to the overlay.
     */
    override fun isMicVisible(): Boolean = stickerOverlay!!.audioFileUrl == null

    /**
     * Mute is offered for every video, and for an image only once recorded audio exists.
     */
    override fun isMuteVisible(): Boolean = contentType == 2 || !isMicVisible()

    /**
     * Same test openDestination uses to decide on export: recorded audio or at least one sticker.
     */
    override fun hasVideo(): Boolean = FinalContentPresenter.isNonEmptyOr(stickerOverlay!!.audioFileUrl, stickerOverlay!!.hasStickers())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection happens before super.onCreate so the presenter is ready when restored
        // fragments call back into the activity.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_post_proc)
        // The presenter uses this activity both as its view and as its router; later code casts
        // router back to FinalContentView.
        presenter!!.attachView(this)
        presenter!!.router = this
        // The guard prevents a second registration, because EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        background = null
        val intent = intent
        // A live intent supplies the extras; the saved-state branch reads the same keys written in
        // onSaveInstanceState.
        if (intent != null) {
            contentType = intent.getIntExtra("type", 1)
            path = intent.getStringExtra("path")
            fromGallery = intent.getBooleanExtra("from_gallery", false)
            bgPath = intent.getStringExtra("bg")
            isAnimationPlaying = intent.getBooleanExtra("is_animation_playing", false)
            // The open-from extra must hold a valid enum name, as valueOf rejects anything else.
            openFrom = EditorV2Fragment.OpenFrom.valueOf(intent.getStringExtra("s786f98sd90f8a70s9df7a0978sf"))
        } else {
            bgPath = savedInstanceState!!.getString("bg")
            contentType = savedInstanceState.getInt("type", 1)
            path = savedInstanceState.getString("path")
            fromGallery = savedInstanceState.getBoolean("from_gallery")
            openFrom = EditorV2Fragment.OpenFrom.valueOf(savedInstanceState.getString("s786f98sd90f8a70s9df7a0978sf"))
        }
        // decodeFile yields null for a missing or undecodable file, in which case the background
        // view is left untouched below.
        background = BitmapFactory.decodeFile(bgPath)
        // The screen view is reported only on first creation, not after recreation, and never when
        // opened from the profile.
        if (savedInstanceState == null && openFrom !== EditorV2Fragment.OpenFrom.PROFILE) {
            GoogleAnalyticsTracker.sendScreenView(if (contentType == 1) "Image share screen" else "Video share screen")
        }
        if (background != null) {
            (findViewById<View>(R.id.background) as ImageView).setImageBitmap(background)
        }
        val fragmentManager = supportFragmentManager
        // Each fragment is first looked up in the fragment manager so that instances restored
        // after recreation are reused rather than duplicated.
        editorFragment = fragmentManager.findFragmentById(R.id.root) as ContentFragment?
        if (editorFragment == null) {
            val args = Bundle()
            args.putInt("type", contentType)
            args.putString("path", path)
            args.putBoolean("from_gallery", fromGallery)
            editorFragment = Fragment.instantiate(this, ContentFragment::class.java!!.getName()) as ContentFragment
            editorFragment!!.arguments = args
            fragmentManager.beginTransaction().replace(R.id.root, editorFragment!!).commit()
        }
        stickerOverlay = fragmentManager.findFragmentById(R.id.stickers_drug) as DragStickerFragment?
        if (stickerOverlay == null) {
            val bundle = Bundle()
            bundle.putInt("top_offset", 0)
            // The sticker overlay lives in its own container, separate from the panels, so
            // replacing panels in R.id.top never removes it.
            stickerOverlay = DragStickerFragment.instantiate(activity, DragStickerFragment::class.java!!.getName(), bundle) as DragStickerFragment
            stickerOverlay!!.arguments = bundle
            fragmentManager.beginTransaction()
                    .replace(R.id.stickers_drug, stickerOverlay!!, stickerOverlay!!.javaClass.name)
                    .commit()
        }
        // The controls panel is found by tag because R.id.top is shared. The sticker, mic and
        // share panels replace it there and bring it back only when the back stack pops.
        bottomPanel = fragmentManager.findFragmentByTag(PostProcessingControlsFragment::class.java!!.name) as PostProcessingControlsFragment?
        if (bottomPanel == null) {
            val bundle = Bundle()
            bundle.putInt("type", contentType)
            bottomPanel = PostProcessingControlsFragment.instantiate(this, PostProcessingControlsFragment::class.java!!.getName()) as PostProcessingControlsFragment
            bottomPanel!!.arguments = bundle
            fragmentManager.beginTransaction()
                    .replace(R.id.top, bottomPanel!!, PostProcessingControlsFragment::class.java!!.name)
                    .commit()
        }
        // These two panels exist here only if they were restored; otherwise they are created
        // lazily in openStickers and openMic.
        stickersFragment = fragmentManager.findFragmentByTag(StickersPanelFragment::class.java!!.name) as StickersPanelFragment?
        attachmentsFragment = fragmentManager.findFragmentByTag(AudioRecordFragment::class.java!!.name) as AudioRecordFragment?
        if (contentType == 2) {
            bottomPanel!!.touchListener = View.OnTouchListener { view, event -> this.onStickerTouch(view, event) }
        }
        touchOverlay = findViewById(R.id.top)
        touchOverlay!!.setOnTouchListener { view: View, event: MotionEvent -> this.onOverlayTouch(view, event) }
        touchOverlay!!.setOnClickListener { view -> this.onCloseClick(view) }
        // Resumes media after any back stack change that leaves no export or share fragment on
        // top, for example after the sticker panel is closed.
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (!isSendingContent) {
                    playController!!.startAll()
                }
            }
        })
        playController = PlayController()
    }

    /**
     * Returns whether the overlay consumed the event, which decides whether the touch goes any
     * further.
     */
    private fun onStickerTouch(view: View, event: MotionEvent): Boolean {
        return stickerOverlay!!.dispatchTouch(event)
    }

    private fun onOverlayTouch(view: View?, event: MotionEvent): Boolean {
        return stickerOverlay!!.dispatchTouch(event)
    }

    /**
     * A click on the top container acts as Back only while the audio or sticker panel is attached,
     * so it never closes the screen itself.
     */
    private fun onCloseClick(v: View) {
        if (attachmentsFragment?.isAdded == true || stickersFragment?.isAdded == true) {
            onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Restarts media and applies non-sticky immersive flags; invalidateFullscreen later switches
     * to the sticky variant when focus returns.
     */
    override fun onResume() {
        super.onResume()
        playController!!.startAll()
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    override fun onPause() {
        super.onPause()
        playController!!.stopAll()
    }

    /**
     * Writes exactly the keys read in onCreate's saved-state branch; openFrom must already be set.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("bg", bgPath)
        outState.putInt("type", contentType)
        outState.putString("path", path)
        outState.putBoolean("from_gallery", fromGallery)
        outState.putString("s786f98sd90f8a70s9df7a0978sf", openFrom!!.name)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Presenter dependencies are reset only when the activity is really finishing, not during a
     * configuration change.
     */
    override fun onDestroy() {
        if (isFinishing) {
            FinalContentPresenter.initDependencies()
        }
        presenter.detachView()
        // The background is recycled only if one was decoded and it has not been recycled already.
        if (background != null && !background!!.isRecycled) {
            background!!.recycle()
        }
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        ControlPanel.sharedModelName = null
    }

    /**
     * Immersive flags are reapplied on every focus gain, and the screen is kept on while the
     * editor is focused.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            invalidateFullscreen()
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Sticky immersive lets a swipe reveal the bars briefly and then hide them again without
     * clearing the flags.
     */
    override fun invalidateFullscreen() {
        this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * The overlay is sized to match the content so that sticker positions line up with the media.
     */
    override fun onContentSizeChanged(width: Int, height: Int) {
        stickerOverlay!!.updateSize(width, height)
    }

    /**
     * For video without recorded audio, the video's own sound follows muted. Once audio is
     * attached, the video stays muted so only the recording plays, and overlay audio also needs
     * manual playing. For images, overlay audio simply follows muted.
     */
    override fun setMuted(muted: Boolean) {
        if (contentType == 2) {
            if (isMicVisible()) {
                editorFragment!!.setVideoMuted(muted)
            } else {
                editorFragment!!.setVideoMuted(true)
            }
            stickerOverlay!!.setAudioPlayback(!muted && isManualPlaying)
        } else {
            stickerOverlay!!.setAudioPlayback(!muted)
        }
    }

    /**
     * The argument is passed straight to PlayController.setPlaying, where true plays and false
     * pauses.
     */
    override fun setPlaying(paused: Boolean) {
        playController!!.setPlaying(paused)
    }

    /**
     * The app's processorCount capped at 6; for example, 8 gives 6 and 2 gives 2.
     */
    private fun stickersCountLimit(): Int {
        return Math.min(CysavikApp.processorCount, 6)
    }

    /**
     * Replacing R.id.top hides the controls panel, and the back stack entry lets Back or
     * onStickerTextEvent restore it.
     */
    override fun openStickers() {
        if (stickersFragment == null) {
            val args = Bundle()
            args.putBoolean("with_init_sticker", true)
            stickersFragment = StickersPanelFragment.instantiate(this, StickersPanelFragment::class.java!!.getName()) as StickersPanelFragment
            stickersFragment!!.arguments = args
        }
        supportFragmentManager.beginTransaction()
                .replace(R.id.top, stickersFragment!!, StickersPanelFragment::class.java!!.name)
                .addToBackStack(StickersPanelFragment::class.java!!.name)
                .commit()
        GoogleAnalyticsTracker.sendEvent(if (contentType == 2) "Video share screen" else "Image share screen", "Sticker gallery opened")
    }

    /**
     * The recording limit is 60 for images; for videos it is the content fragment's current
     * progress value converted to Int.
     */
    override fun openMic() {
        if (attachmentsFragment == null) {
            val bundle = Bundle()
            bundle.putInt("limit", if (contentType == 1) 60 else editorFragment!!.progress.toInt())
            bundle.putString("style", "editor")
            attachmentsFragment = AudioRecordFragment.instantiate(this, AudioRecordFragment::class.java!!.getName()) as AudioRecordFragment
            attachmentsFragment!!.arguments = bundle
        }
        // The callback is set on every open so that it always refers to this activity's current
        // fragments.
        attachmentsFragment!!.setRecordCallback(object : AudioRecorder.RecordingCallback {
            override fun onRecordingStart() {
                if (contentType == 2) {
                    editorFragment!!.startPlayback()
                }
                GoogleAnalyticsTracker.sendEvent(if (contentType == 2) "Video share screen" else "Image share screen", "Audio recording button clicked")
            }

            // Recording failures are reported through AudioRecordView using the given reason code.
            override fun onRecordingResult(reason: Int) {
                AudioRecordView.showRecordError(reason)
            }

            override fun onAudioSaved(audioComment: ChatAudio) {
                // Closes the mic panel if it is still shown, then restarts video playback for
                // video content.
                if (!attachmentsFragment!!.isHidden) {
                    onBackPressed()
                }
                if (contentType == 2) {
                    editorFragment!!.startPlayback()
                }
                // Puts the sound marker into the lower part of the sticker overlay
                val overlay = stickerOverlay!!
                val progress = editorFragment!!.progress
                overlay.audioView = DragStickerFragment.AudioOverlayView(overlay.context, audioComment, progress)
                overlay.audioView.setImageResource(R.drawable.editors_sound_item)
                val params = FrameLayout.LayoutParams(AppUtils.dpToPx(50, overlay.context),
                        AppUtils.dpToPx(50, overlay.context))
                // The marker is a 50dp square centred horizontally with its centre at 70% of the
                // overlay height. For example, an overlay 1000px tall with a 150px marker gets a
                // top margin of 700 − 75 = 625.
                params.topMargin = (overlay.view!!.layoutParams.height * 0.7f - params.height / 2).toInt()
                params.leftMargin = overlay.view!!.layoutParams.width / 2 - params.width / 2
                overlay.dragLayout.addView(overlay.audioView, params)
                overlay.dragLayout.addDraggable(overlay.audioView)
                // Notifies the listener, which through onAudioTapped mutes the video and updates
                // the mic and mute buttons.
                overlay.listener!!.onAudioTapped()
                GoogleAnalyticsTracker.sendEvent(if (contentType == 2) "Video share screen" else "Image share screen", "Audio recorded", null, audioComment.duration.toLong())
            }
        })
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_short, 0)
                .replace(R.id.top, attachmentsFragment!!, AudioRecordFragment::class.java!!.name)
                .addToBackStack(AudioRecordFragment::class.java!!.name)
                .commit()
    }

    /**
     * Calls within 1000 ms of the previous accepted call are ignored; the first call always passes
     * because lastUseTime starts at 0.
     */
    override fun openDestination(contentDestination: ContentDestination) {
        if (lastUseTime != 0L && System.currentTimeMillis() - lastUseTime <= 1000) {
            return
        }
        lastUseTime = System.currentTimeMillis()
        val audioPath = stickerOverlay!!.audioFileUrl
        val areThereStickers = stickerOverlay!!.hasStickers()
        val contentPath = path!!
        // Audio, stickers or a running animation mean the content has to be rendered first
        val needsExport = FinalContentPresenter.isNonEmptyOr(audioPath, areThereStickers)
        // Images become PHOTO unless export is needed. Videos stay VIDEO only when no export is
        // needed and no animation is playing. For example, a video with one sticker gets the
        // presenter's export type.
        val finalType: FinalType = if (contentType != 1) {
            if (!needsExport && !isAnimationPlaying) FinalType.VIDEO else FinalContentPresenter.exportFinalType
        } else if (needsExport) {
            FinalContentPresenter.exportFinalType
        } else {
            FinalType.PHOTO
        }
        when (contentDestination) {
            // Messages skip export here and go straight to the share screen via onContentPrepared.
            ContentDestination.MESSAGE -> (presenter.router as FinalContentView).onContentPrepared(contentPath, finalType)
            // Memory and native share use the export fragment only when stickers or audio must be
            // rendered; otherwise the presenter handles the raw file directly.
            ContentDestination.MEMORY -> if (needsExport) {
                presenter.mvpViewNotNull.stopPlayback()
                (presenter.router as FinalContentView).openDestination(contentDestination, finalType, null, null, null, contentPath, audioPath, true)
            } else {
                presenter.prepareForPreview(contentPath, finalType)
            }
            ContentDestination.SHARE -> if (needsExport) {
                presenter.mvpViewNotNull.stopPlayback()
                (presenter.router as FinalContentView).openDestination(contentDestination, finalType, null, null, null, contentPath, audioPath, true)
            } else {
                presenter.prepareForPost(contentPath, finalType)
            }
            // Profile destinations always go through the export fragment, whatever the content.
            ContentDestination.PROFILE_FROM_PROFILE, ContentDestination.PROFILE -> {
                presenter.mvpViewNotNull.stopPlayback()
                (presenter.router as FinalContentView).openDestination(contentDestination, finalType, null, null, null, contentPath, audioPath, true)
            }
            // Chat passes false as the exporting flag, unlike the other export routes.
            ContentDestination.CHAT -> if (needsExport) {
                presenter.mvpViewNotNull.stopPlayback()
                (presenter.router as FinalContentView).openDestination(contentDestination, finalType, null, null, null, contentPath, audioPath, false)
            } else {
                presenter.prepareContent(contentPath, finalType)
            }
            else -> {
            }
        }
        // Analytics are sent after routing, and only for message, memory and share.
        when (contentDestination) {
            ContentDestination.MESSAGE -> GoogleAnalyticsTracker.sendEvent(if (contentType == 2) "Video share screen" else "Image share screen", "Send to button clicked")
            ContentDestination.MEMORY -> GoogleAnalyticsTracker.sendEvent(if (contentType == 2) "Video share screen" else "Image share screen", if (contentType == 2) "Video saved" else "Image saved")
            ContentDestination.SHARE -> GoogleAnalyticsTracker.sendEvent(if (contentType == 2) "Video share screen" else "Image share screen", "Native share button clicked")
            else -> {
            }
        }
    }

    /**
     * Images need a decoded preview bitmap before export; without one, a toast is shown and
     * nothing is opened.
     */
    override fun openDestination(contentDestination: ContentDestination, finalType: FinalType, chatArObject: ChatARObject?, chatters: ArrayList<Chatter>?, geoPoint: GeoPoint?, resultPath: String?, audioPath: String?, areThereStickers: Boolean) {
        if (contentType == 1 && editorFragment!!.bitmap == null) {
            MessageHelper.showStringToastDefault(R.string.provider_error)
            return
        }
        val bundle = Bundle()
        // A single export fragment instance is reused, and a second request while it is attached
        // is ignored.
        if (exportFragment == null) {
            exportFragment = Fragment.instantiate(this, PostProcessingFragment::class.java!!.getName()) as PostProcessingFragment
        }
        if (exportFragment!!.isAdded) {
            return
        }
        // The exporting flag comes from the caller's areThereStickers argument, not from the
        // overlay.
        bundle.putBoolean("exporting", areThereStickers)
        bundle.putInt("type", contentType)
        bundle.putSerializable("content_destination", contentDestination)
        bundle.putString("path", resultPath)
        bundle.putBoolean("from_gallery", fromGallery)
        bundle.putString("audio_path", audioPath)
        bundle.putSerializable("final_type", finalType)
        bundle.putSerializable("selected_choosable_list", chatters)
        bundle.putParcelable("ar_content", chatArObject)
        bundle.putParcelable("iorewpjpoerjtiojffig90i30u4t8re", geoPoint)
        exportFragment!!.setArguments(bundle)
        // The fragment is added rather than replacing, so the panel stays underneath. Its back
        // stack name makes isSendingContent true, which stops PlayController from resuming.
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_short, 0)
                .add(R.id.top, exportFragment!!)
                .addToBackStack(PostProcessingFragment::class.java!!.name)
                .commit()
    }

    override fun onSearchShown() {
        if (stickersFragment != null) {
            stickersFragment!!.scheduleRefresh()
        }
    }

    /**
     * Restores the sticker panel's selection and layout after search closes, and reapplies
     * fullscreen, which the search UI may have disturbed.
     */
    override fun onSearchHidden() {
        val fragment = stickersFragment
        if (fragment != null) {
            fragment.resetIndexOnHide = true
            fragment.container.restoreSelection()
            fragment.container.prepareForStickerSearch(false)
        }
        invalidateFullscreen()
    }

    override fun onStickerTextEvent(event: Event.StickerTextEvent) {
        val overlay = stickerOverlay!!
        overlay.listener!!.onBackgroundChanged()
        val sticker: Sticker = event.sticker
        // New stickers are centred and take at most 35% of the overlay, capped at 120dp
        val stickerView = ResizableSticker(overlay.context)
        val layoutParams = overlay.view!!.layoutParams as FrameLayout.LayoutParams
        var size = (Math.min(layoutParams.height, layoutParams.width) * 0.35f).toInt()
        if (size > AppUtils.dpToPx(120, overlay.context)) {
            size = AppUtils.dpToPx(120, overlay.context)
        }
        val params = FrameLayout.LayoutParams(size, size)
        params.leftMargin = overlay.view!!.layoutParams.width / 2 - params.width / 2
        params.topMargin = overlay.view!!.layoutParams.height / 2 - params.height / 2
        stickerView.layoutParams = params
        overlay.dragLayout.addView(stickerView)
        DragStickerFragment.initStickerScale(stickerView)
        // On small screens stickers decode at half resolution, with an inSampleSize of 2.
        stickerView.setInSampleSize(if (!StickerFrameCache.getInstance().smallScreen) 1 else 2)
        overlay.stickers.add(stickerView)
        // stickerNames lives in the companion object, so it is shared by all instances and grows
        // with every added sticker.
        stickerNames.add(sticker.name)
        overlay.dragLayout.addDraggable(stickerView)
        overlay.listener!!.onStickersCountChanged(overlay.stickers.size)
        // Only stickers flagged isIntegrityWeak are bound here, and animation starts only on their
        // first bind.
        if (sticker.isIntegrityWeak) {
            if (stickerView.sticker == null) {
                DragStickerFragment.bindSticker(stickerView, sticker)
                stickerView.startAnimation()
            } else if (sticker != stickerView.sticker) {
                DragStickerFragment.bindSticker(stickerView, sticker)
            }
        }
        // maxStickers equals contentType, so 1 selects the image category and anything else the
        // video category.
        GoogleAnalyticsTracker.sendEvent(if (overlay.listener!!.maxStickers == 1) "Image share screen" else "Video share screen", "Sticker chosen",
                GoogleAnalyticsTracker.describeSticker(event, event.sticker, false))
        // Pops the sticker panel so that the controls panel returns.
        onBackPressed()
    }

    override fun onPrivateStickerEvent(event: Event.PrivateStickerEvent) {}

    /**
     * Tapping a sticker toggles playback by simulating a click on the play button.
     */
    override fun onStickerTapped() {
        if (bottomPanel != null) {
            bottomPanel!!.playButton.callOnClick()
        }
    }

    override fun onStickersCountChanged(count: Int) {
        bottomPanel!!.setStickerVisible(count < stickersCountLimit())
    }

    /**
     * The controls panel fades out while something is dragged and back in afterwards; the
     * hidden-state checks avoid redundant transactions.
     */
    override fun onDraggingChanged(dragging: Boolean) {
        if (dragging) {
            if (!bottomPanel!!.isHidden) {
                supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
                        .hide(bottomPanel!!)
                        .commit()
            }
        } else {
            if (bottomPanel!!.isHidden) {
                supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
                        .show(bottomPanel!!)
                        .commit()
            }
        }
    }

    /**
     * After audio is attached, the video's own sound is muted, the mic is hidden and mute
     * visibility is recomputed.
     */
    override fun onAudioTapped() {
        if (contentType == 2) {
            editorFragment!!.setVideoMuted(true)
        }
        bottomPanel!!.setMicVisible(false)
        bottomPanel!!.setMuteVisible(isMuteVisible())
    }

    /**
     * Restores the mic. For video, sound follows the mute button; for images, mute is deselected.
     */
    override fun onStickerRemoved() {
        if (contentType == 2) {
            editorFragment!!.setVideoMuted(isPlaybackEnabled)
        } else {
            bottomPanel!!.setMuteSelected(false)
        }
        bottomPanel!!.setMicVisible(true)
        bottomPanel!!.setMuteVisible(isMuteVisible())
    }

    override fun getMaxStickers(): Int = contentType

    override fun onBackgroundChanged() {}

    /**
     * Frames are built by the overlay, which receives whether the content is a video.
     */
    override val videoItems: io.reactivex.Flowable<List<Frame>>
        get() = stickerOverlay!!.buildStickerFrames(contentType == 2)

    /**
     * Cancels every pending overlay frame task.
     */
    override fun showLoading() {
        for (task in stickerOverlay!!.frameTasks) {
            task.cancel()
        }
    }

    override fun isDragAllowed(): Boolean {
        return true
    }

    override val previewBitmap: Bitmap?
        get() = editorFragment!!.bitmap

    override val bitmap: Bitmap?
        get() = background

    /**
     * Reports whether the overlay currently holds any stickers.
     */
    override fun isLoaded(): Boolean {
        return stickerOverlay!!.hasStickers()
    }

    /**
     * Opens the system share flow for photo and video types; other types do nothing.
     */
    override fun showResult(path: String, type: FinalType) {
        when (type) {
            FinalType.PHOTO -> AppUtils.shareImage(this, path)
            FinalType.VIDEO, FinalType.VIDEO_AR -> AppUtils.shareVideo(this, path)
            else -> {
            }
        }
    }

    /**
     * Returns the prepared file to the caller with result code 202 and then finishes.
     */
    override fun onContentPreparedForPost(path: String, finalType: FinalType) {
        val intent = Intent()
        intent.putExtra("type", finalType.messageType)
        intent.putExtra("path", path)
        setResult(202, intent)
        finish()
    }

    /**
     * Stops media first, then pushes ShareFragment under its class name, which makes
     * isSendingContent true until it is popped.
     */
    override fun onContentPrepared(path: String, finalType: FinalType) {
        playController!!.stopAll()
        val bundle = Bundle()
        bundle.putInt("adfadgadgazv", 4)
        bundle.putString("w98r9w789r78w9e87r21", finalType.messageType)
        bundle.putString("dsoifuso0d87fs7d9820", path)
        bundle.putSerializable("sdfsfdsdfadk89a8duf", CreateNewChatActivity.OpenFrom.EDITOR)
        bundle.putInt("analytics_type", contentType)
        arShareFragment = ShareFragment.instantiate(this, ShareFragment::class.java!!.name, bundle) as ShareFragment
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_short, 0)
                .replace(R.id.top, arShareFragment!!)
                .addToBackStack(ShareFragment::class.java!!.name)
                .commit()
    }

    /**
     * For requests other than 1002, result codes 228, 300, 320 and 1002 are passed on to the
     * caller and the activity finishes. For request 1002, only result 77 does so; every other
     * result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 1002) {
            if (resultCode == 228) {
                setResult(resultCode)
                finish()
                return
            }
            if (resultCode == 300 || resultCode == 320 || resultCode == 1002) {
                setResult(resultCode, data)
                finish()
                return
            }
        } else if (resultCode == 77) {
            setResult(resultCode, data)
            finish()
            return
        }
    }

    /**
     * Only memory, share and chat map to presenter calls; other destinations are ignored.
     */
    override fun sendContent(contentDestination: ContentDestination, path: String, finalType: FinalType) {
        when (contentDestination) {
            ContentDestination.MEMORY -> presenter!!.prepareForPreview(path, finalType)
            ContentDestination.SHARE -> presenter!!.prepareForPost(path, finalType)
            ContentDestination.CHAT -> presenter!!.prepareContent(path, finalType)
            else -> {
            }
        }
    }

    /**
     * Always shows a failure toast; a profile post started from the profile also closes the screen
     * with result 203.
     */
    override fun setDestinationEnabled(contentDestination: ContentDestination, isProfile: Boolean) {
        MessageHelper.showStringToastDefault(if (isProfile) R.string.new_editors_content_posted_to_profile_failed else R.string.error_network_fail)
        if (contentDestination === ContentDestination.PROFILE_FROM_PROFILE && isProfile) {
            setResult(203)
            finish()
        }
    }

    /**
     * Sends the share screen's selection through the export path as a message, together with any
     * recorded audio; finalType must be non-null.
     */
    override fun onShare(finalType: FinalType?, chatArObject: ChatARObject?, selectedChooseList: ArrayList<Chatter>, geoPoint: GeoPoint?, resultPath: String?): Boolean {
        val audioPath = stickerOverlay!!.audioFileUrl
        (presenter.router as FinalContentView).openDestination(ContentDestination.MESSAGE, finalType!!, chatArObject, selectedChooseList, geoPoint, resultPath, audioPath, false)
        return true
    }

    override fun sendToWall(contentDestination: ContentDestination, post: WallPost) {
        // A post made from the profile is returned with result 204 and the screen closes; other
        // destinations only show a toast.
        if (contentDestination === ContentDestination.PROFILE_FROM_PROFILE) {
            // Hand the created post back to the profile screen
            val intent = Intent()
            intent.putExtra("alguigiuojpkpd27", post)
            setResult(204, intent)
            finish()
            return
        }
        // The toast is chosen by comparing the post's type string with the enum names; anything
        // other than AR or image counts as video.
        if (post.type == WallPost.TYPES.AR.toString()) {
            MessageHelper.showStringToastDefault(R.string.taximanager_editors_arsave)
        } else if (post.type == WallPost.TYPES.IMAGE.toString()) {
            MessageHelper.showStringToastDefault(R.string.taximanager_editors_picsave)
        } else {
            MessageHelper.showStringToastDefault(R.string.taximanager_editors_videosave)
        }
    }

    override fun stopPlayback() {
        playController!!.stopAll()
    }

    override fun showSavedToGallery() {
        MessageHelper.showStringToastDefault(R.string.new_editors_content_saved_to_gallery)
    }

    override fun showError() {
        MessageHelper.showSomethingWrong()
    }

    /**
     * Finishes with result 77, the same code onActivityResult passes on for request 1002.
     */
    override fun hideProgress() {
        setResult(77)
        finish()
    }

    /**
     * Keeps video playback and overlay audio in step so that lifecycle and back stack events
     * switch both together.
     */
    private inner class PlayController {

        /**
         * Does nothing while an export or share fragment is on top or while paused. Video resumes
         * only if manual playing is on; for images, overlay audio resumes unless mute is selected.
         * Overlay animations resume in both cases.
         */
        fun startAll() {
            val sendingOfContent = isSendingContent
            if (sendingOfContent || isPaused()) {
                return
            }
            if (contentType == 2) {
                if (isManualPlaying) {
                    setPlaying(true)
                }
            } else {
                if (!isPlaybackEnabled) {
                    stickerOverlay!!.setAudioPlayback(true)
                }
            }
            stickerOverlay!!.resumeAll()
        }

        /**
         * Always pauses the overlay first, then stops video or, for images, overlay audio.
         */
        fun stopAll() {
            stickerOverlay!!.pauseAll()
            if (contentType == 2) {
                setPlaying(false)
            } else {
                stickerOverlay!!.setAudioPlayback(false)
            }
        }

        /**
         * Drives the content fragment's video observer; overlay audio follows playback unless the
         * mute button is selected.
         */
        fun setPlaying(playing: Boolean) {
            val content = editorFragment!!
            if (playing) {
                content.videoObserver!!.play()
            } else {
                content.videoObserver!!.pause()
            }
            if (!isPlaybackEnabled) {
                stickerOverlay!!.setAudioPlayback(playing)
            }
        }
    }

    companion object {
        private const val TAG = "EditorPostProcessingActivity"
        val stickerNames = ArrayList<String>()
    }
}
