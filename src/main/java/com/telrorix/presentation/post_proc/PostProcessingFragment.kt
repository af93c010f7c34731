/*
 * Shows a progress screen while a media item is rendered, saved and then sent to chat users or
 * posted to a wall or profile. Its arguments are read in onCreate, and the host activity supplies
 * the bitmaps, video state and follow-up actions. onResume starts the work once: the presenter
 * renders cached media or loads it, and the result returns through the view callbacks. Finished,
 * failed and cancelled flows each end by telling the host to go back.
 */
package com.telrorix.presentation.post_proc

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cysavik.api.ApiResultType
import com.cysavik.api.exception.ApiException
import com.cysavik.app.CysavikApp
import com.cysavik.cnsn.R
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.GeoPoint
import com.cysavik.database2.WallPost
import com.cysavik.domain_layer.chatter.Chatter
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.view.sticker.StickerView
import com.cysavik.util.ids.ResourceIds
import com.cysavik.util.ids.StickerFrameCache
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

@RequiresApi(api = 18)
class PostProcessingFragment : Fragment(), PostProcProgressView, PostProcErrorListener {
    /**
     * Injected in onCreate after the arguments are read, so nothing may touch it before then.
     */
    @Inject
    lateinit var presenter: PostProcPresenter

    /**
     * Set in onAttach and cleared in onDetach; delayed callbacks read this field directly so they
     * can tell whether the host is gone.
     */
    private var contract: PostProcessView? = null

    private var mediaType = 0
    private lateinit var contentPath: String
    private var fromGallery = false
    private var audioPath: String? = null
    private var background: Bitmap? = null
    private var progressTextView: TextView? = null
    private lateinit var contentDestination: ContentDestination
    private lateinit var progressSticker: StickerView
    private lateinit var finalType: FinalType

    private var selectedUsers: ArrayList<Chatter>? = null
    private var arContent: ChatARObject? = null
    private var geoPoint: GeoPoint? = null

    /**
     * Use this only while attached; it throws instead of returning null, so posted callbacks must
     * check contract themselves.
     */
    private val mNullablePostProcessingContract: PostProcessView
        get() = contract ?: throw IllegalStateException("mNullablePostProcessingContract is not attached")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement PostProcessView, or this cast throws
        // ClassCastException.
        contract = context as PostProcessView
    }


    /**
     * Filled by setProgress(0) in onCreate, before onCreateView reads it, so it is set whenever
     * the view is built.
     */
    private lateinit var progressText: String
    private var exporting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps loadStarted and these fields across configuration changes, so
        // the load is not started a second time.
        retainInstance = true
        val arguments = arguments!!
        mediaType = arguments.getInt("type", 0)
        // The path argument is required; a missing one throws here.
        contentPath = arguments.getString("path")!!
        fromGallery = arguments.getBoolean("from_gallery")
        audioPath = arguments.getString("audio_path")
        contentDestination = arguments.getSerializable("content_destination") as ContentDestination
        exporting = arguments.getBoolean("exporting")
        finalType = arguments.getSerializable("final_type") as FinalType
        // Whether this list is present picks the chat-message route instead of the wall route.
        if (arguments.containsKey("selected_choosable_list"))
            selectedUsers = arguments.getParcelableArrayList("selected_choosable_list")

        if (arguments.containsKey("ar_content"))
            arContent = arguments.getParcelable("ar_content")

        if (arguments.containsKey("iorewpjpoerjtiojffig90i30u4t8re"))
            geoPoint = arguments.getParcelable("iorewpjpoerjtiojffig90i30u4t8re")

        // This must follow the reads of contentDestination and exporting, because setProgress uses
        // both to choose its text; with no view yet it only stores the text.
        setProgress(0)

        AndroidSupportInjection.inject(this)
        presenter.attachView(this)
        // The fragment is also the presenter's router, receiving onFailure through
        // PostProcErrorListener.
        presenter.router = this
    }



    override fun onDetach() {
        contract = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_video_editor_screen, container, false)

        background = mNullablePostProcessingContract.bitmap
        if (background != null) {
            val imageView = view.findViewById<ImageView>(R.id.background)
            imageView.setImageBitmap(background)
        }

        progressSticker = view.findViewById(R.id.sticker)
        progressSticker.setMovie(ResourceIds.gridIds)
        // A sample size of 2 on small screens decodes smaller sticker frames; other screens pass
        // 0.
        progressSticker.setInSampleSize(if (StickerFrameCache.getInstance().isSmallScreen) 2 else 0)

        progressTextView = view.findViewById(R.id.progress_text)

        progressTextView?.text = progressText

        return view
    }

    private var loadStarted = false

    override fun onResume() {
        super.onResume()
        progressSticker.startAnimation()

        // loadStarted lets this run once, even though onResume fires on every return to the
        // screen.
        if (!loadStarted) {
            loadStarted = true

            if (hasCachedMedia()) {
                presenter.onStart(contentPath, mediaType, finalType, mNullablePostProcessingContract.previewBitmap, mNullablePostProcessingContract.isLoaded(), mNullablePostProcessingContract.videoItems, audioPath, contentDestination)
            } else {
                // Without cached media, loading happens only for a chat or profile target; any
                // other target is marked complete and the screen closes.
                if (hasSelectedUsers() || isProfileDestination) {
                    presenter.load(contentPath, mediaType, contentDestination)
                } else {
                    setProgress(100)
                    mNullablePostProcessingContract.onBackPressed()
                }
            }

        }
    }

    override fun onPause() {
        progressSticker.release()
        super.onPause()
    }

    override fun setProgress(progress: Int) {
        // The profile check comes before exporting: progress 40 with a PROFILE destination and
        // exporting true gives the sanity_check_posting text with "40".
        val progressText = when {
            isProfileDestination -> getString(R.string.sanity_check_posting, progress.toString())
            exporting -> getString(R.string.new_editors_exporting, progress.toString())
            else -> getString(R.string.new_editors_rendering_screen_text, progress.toString())
        }

        this.progressText = progressText

        // progressTextView stays null until onCreateView, so early calls only keep the text for
        // later.
        if (progressTextView != null) progressTextView?.text = progressText
    }

    override fun onRenderStart() {
        mNullablePostProcessingContract.showLoading()
    }

    override fun onError(throwable: Throwable) {
        val handler = CysavikApp.getInstance().mainHandler
        // The message is posted 50 ms later on the main handler, and contract is used through a
        // safe call so that nothing happens if the host detached meanwhile.
        handler.postDelayed({
            if (throwable is ApiException) {
                val apiResultType = throwable.apiResultType
                if (apiResultType != null) {
                    when (apiResultType) {
                        // An OK result shows no message, but the screen still closes below.
                        ApiResultType.OK -> {
                        }
                        ApiResultType.NETWORK_ERROR -> MessageHelper.showNetworkError()
                        else -> MessageHelper.showNoConnectionError()
                    }
                } else {
                    MessageHelper.showNoConnectionError()
                }
            } else {
                MessageHelper.showSomethingWrong()
            }
            contract?.onBackPressed()
        }, 50)

    }

    override fun onProcessingStarted() {
        mNullablePostProcessingContract.hideProgress()
    }

    override fun onPathSelected(path: String) {
        // Returns early when detached, then waits delayMillis (2 000 ms) and checks the contract
        // again.
        if(contract == null) return

        val instance = CysavikApp.getInstance()
        instance.mainHandler.postDelayed({
            // the contract may have been detached during the delay
            val view = contract ?: return@postDelayed

            // Chat and profile targets still need sending through the presenter; other targets go
            // to the host and the screen closes.
            if (hasSelectedUsers() || isProfileDestination) {
                onMediaSaved(path)
            } else {
                view.sendContent(contentDestination, path, finalType)
                view.onBackPressed()
            }

        }, delayMillis)
    }

    override fun isChatShare(): Boolean {
        // True only when the host already holds video and the target is chat users or a profile.
        return hasCachedMedia() && (hasSelectedUsers() || isProfileDestination)
    }

    private fun hasCachedMedia(): Boolean {
        return mNullablePostProcessingContract.hasVideo()
    }

    fun hasSelectedUsers(): Boolean {
        return selectedUsers != null
    }

    val isProfileDestination: Boolean
        get() = contentDestination == ContentDestination.PROFILE || contentDestination == ContentDestination.PROFILE_FROM_PROFILE

    override fun onMediaSaved(mediaPath: String) {
        // Chat users are checked first, so a profile target with selected users still sends a
        // message rather than a wall post.
        if (hasSelectedUsers()) {
            // The list is non-null here because hasSelectedUsers just checked it.
            presenter.sendVideoMessage(finalType.messageType, arContent, selectedUsers!!, geoPoint, mediaPath)
        } else {
            presenter.sendToWall(finalType, mediaPath, contentDestination, fromGallery)
        }
    }

    override fun onPostCreated(contentDestination: ContentDestination, wallPost: WallPost) {
        // The host gets the created post before the screen closes.
        mNullablePostProcessingContract.sendToWall(contentDestination, wallPost)
        mNullablePostProcessingContract.onBackPressed()
    }

    override fun onContentPublished(contentDestination: ContentDestination, enabled: Boolean) {
        mNullablePostProcessingContract.setDestinationEnabled(contentDestination, enabled)
        mNullablePostProcessingContract.onBackPressed()
    }

    override fun onCancel() {
        // Cancelling is handled the same way as a failure: a message, then back.
        onFailure()
    }

    override fun onFailure() {
        MessageHelper.showSomethingWrong()
        mNullablePostProcessingContract.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.inject()
        onRenderStart()
        // Clearing the flag lets a later onResume on this instance start the load again.
        loadStarted = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        val TAG: String = PostProcessingFragment::class.java.simpleName
        /**
         * The wait onPathSelected uses before acting on a chosen path, in milliseconds.
         */
        private var delayMillis: Long = 2_000
    }
}
