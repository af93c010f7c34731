/*
 * Shares media to the user's wall in two stages, upload and then post creation, while publishing
 * progress percentages on progressSubject. ShareUploadFunction uploads an image or video, or
 * optionally AR media, and returns either an upload result or the AR object. CreatePostFunction
 * picks the wall post type from the runtime type of that result. ProgressCompleteFunction then
 * emits 100 and completes the progress stream. Progress goes 10, 20, 50 and 100 in that order as
 * the chain advances.
 */
package com.cysavik.profile.usecase

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.telrorix.presentation.main.control.ControlPanel
import com.google.gson.JsonObject
import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.WallPost
import com.cysavik.database2.WallPost.TYPES
import com.cysavik.profile.data.WallRepository
import com.cysavik.service.MessageSender
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Scheduler
import java.io.File

class ShareUseCase(
    private val api: ApiService,
    private val wallPostRepository: WallRepository,
    subscribeScheduler: Scheduler?,
    observeScheduler: Scheduler?
) : BaseUseCase<Any, ShareUseCase.ShareParams>(subscribeScheduler, observeScheduler) {
    /**
     * Starts at 0, and as a BehaviorSubject it replays the latest percentage to late subscribers.
     */
    val progressSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    override fun buildObservable(params: ShareParams): Flowable<Any> {
        // 10 is emitted as soon as the chain is built, before anyone subscribes.
        progressSubject.onNext(10)
        return Flowable.just(params)
            .map(ShareUploadFunction(this, params))
            .flatMap(CreatePostFunction(this))
            .map(ProgressCompleteFunction(this))
    }

    /**
     * The primary constructor is private, so each instance comes from one of the three public
     * constructors. Image and video types need a uri. Other types need the ChatARObject
     * constructor, because chatARObject is lateinit and reading it unset throws.
     */
    class ShareParams private constructor(val type: WallPost.TYPES) {
        var uri: Uri? = null
        var fromGallery: Boolean = false
        lateinit var chatARObject: ChatARObject

        constructor(type: WallPost.TYPES, uri: Uri) : this(type) {
            this.uri = uri
        }

        constructor(type: WallPost.TYPES, uri: Uri, fromGallery: Boolean) : this(type) {
            this.uri = uri
            this.fromGallery = fromGallery
        }

        constructor(type: WallPost.TYPES, arObj: ChatARObject) : this(type) {
            this.chatARObject = arObj
        }
    }

    private class ShareUploadFunction(
        private val shareUseCase: ShareUseCase,
        private val params: ShareParams
    ) : Function<ShareParams, Any> {
        @Throws(Exception::class)
        override fun apply(it: ShareParams): Any {
            shareUseCase.progressSubject.onNext(20)
            StringBuilder("type ").append(params.type)

            return when (params.type) {
                TYPES.IMAGE -> {
                    StringBuilder("params.uri ").append(params.uri)
                    if (params.fromGallery) {
                        val options = BitmapFactory.Options()
                        // With inJustDecodeBounds set, only the dimensions are decoded into
                        // options, for the analytics label, and no bitmap is allocated.
                        options.inJustDecodeBounds = true
                        val imagePath = params.uri!!.path
                        BitmapFactory.decodeFile(File(imagePath).absolutePath, options)
                        GoogleAnalyticsTracker.sendEvent(
                            "User profile main", "Gallery upload",
                            "Photo ${options.outWidth} ${options.outHeight}"
                        )
                    } else {
                        GoogleAnalyticsTracker.sendEvent(
                            "Image share screen",
                            "Image shared to profile"
                        )
                    }
                    val file = File(params.uri!!.path)
                    MessageSender.uploadImage(
                        shareUseCase.api,
                        file,
                        params.uri!!.path.hashCode().toString(),
                        MessageSender.CompressionOptions(180)
                    )
                }
                TYPES.VIDEO, TYPES.VIDEO_AR -> {
                    // The value is divided by 1000, so 4500 gives 4.5. The analytics call
                    // truncates that to 4, while the upload receives the float.
                    var duration = AppUtils.getVideoDuration(params.uri!!.path).toLong().toFloat() / 1000

                    var category: String? = null
                    val action: String
                    val label: String?
                    if (params.fromGallery) {
                        category = "User profile main"
                        action = "Gallery upload"
                        label = "Video " + AppUtils.extractMetadataInt(params.uri!!.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + " " + AppUtils.extractMetadataInt(params.uri!!.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    } else {
                        category = "Video share screen"
                        // A set ControlPanel.sharedModelName switches the action text and also
                        // becomes the label.
                        action = if (ControlPanel.sharedModelName != null) "AR exhibits shared to profile" else "Video shared to profile"
                        label = if (ControlPanel.sharedModelName != null) ControlPanel.sharedModelName else null
                    }
                    GoogleAnalyticsTracker.sendEvent(category, action, label, duration.toLong())
                    MessageSender.uploadVideo(shareUseCase.api, params.uri!!.path, duration)
                }
                else -> {
                    // AR media is uploaded only when nonSafeMedia exists. Either way, the AR
                    // object itself is returned for post creation, not the upload result.
                    if(params.chatARObject.nonSafeMedia != null) {
                        MessageSender.uploadArMedia(
                            shareUseCase.api,
                            params.chatARObject.nonSafeMedia, false, MessageSender.CompressionOptions(300)
                        )
                    }

                    params.chatARObject
                }
            }
        }
    }

    private class CreatePostFunction(private val shareUseCase: ShareUseCase) : Function<Any, Flowable<WallPost>> {
        @Throws(Exception::class)
        override fun apply(it: Any): Flowable<WallPost> {
            shareUseCase.progressSubject.onNext(50)
            // The result's runtime type selects the post. An UploadResult posts an image by
            // uploadId, and a JsonObject posts a video by its id field read as Long. Anything else
            // is cast to ChatARObject and fails with ClassCastException if it is not one.
            return when (it) {
                is MessageSender.UploadResult -> shareUseCase.wallPostRepository.postToWall(TYPES.IMAGE, it.uploadId).toFlowable()
                is JsonObject -> shareUseCase.wallPostRepository.postToWall(TYPES.VIDEO, null, it.get("id").asLong).toFlowable()
                else -> shareUseCase.wallPostRepository.postToWall(
                        TYPES.AR,
                        null,
                        null,
                        it as ChatARObject
                    ).toFlowable()
            }
        }
    }

    private class ProgressCompleteFunction(private val shareUseCase: ShareUseCase) : Function<Any, Any> {
        @Throws(Exception::class)
        override fun apply(it: Any): Any {
            val post = it as WallPost
            shareUseCase.progressSubject.onNext(100)
            // Once completed, the subject ignores any later onNext, so progress ends for this
            // instance.
            shareUseCase.progressSubject.onComplete()
            return post
        }
    }
}
