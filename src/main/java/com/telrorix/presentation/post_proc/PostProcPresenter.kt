/*
 * Drives the post-processing of captured content and its delivery. onStart schedules a START
 * record request on the app's common scheduler, and a successful start result chains an AUTO_STOP
 * request whose result gives the view a path. load skips rendering and instead resolves the file
 * through the prepare interactor. The path is then sent either to chat users through the share
 * interactor or to the wall through the upload use case. Recording, sharing and uploading all
 * report progress into one view progress value through updateProgress. Errors go either to the
 * view or to the router's onFailure.
 */
package com.telrorix.presentation.post_proc

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.annotation.RequiresApi
import com.cysavik.ar.share.ARShareInteractor
import com.cysavik.app.CysavikApp
import com.cysavik.basemvp.BasePresenter
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.GeoPoint
import com.cysavik.database2.WallPost
import com.cysavik.domain_layer.chatter.Chatter
import com.cysavik.profile.usecase.ShareUseCase
import com.cysavik.util.ProgressObserver
import io.reactivex.functions.Consumer
import retrofit2.HttpException
import java.io.File
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class PostProcPresenter @Inject
constructor(
        private val mRecordInteractor: RecordInteractor,
        private val mShareUserChooserInteractor: ARShareInteractor,
        private val mPrepareContentInteractor: FileResolvePresenter,
        private val mProfileUploadContentUseCase: ShareUseCase
) : BasePresenter<PostProcProgressView, PostProcErrorListener>() {

    // Future of the delayed START task from onStart, kept so that detachView can cancel it; it is
    // null when no task is pending and after a detach.
    private var scheduledTask: ScheduledFuture<*>? = null

    // Only widens visibility to public; the behaviour is the base class's.
    public override fun attachView(mvpView: PostProcProgressView) {
        super.attachView(mvpView)
    }

    // Every detach tears down all four interactors and any pending task, so no subscription or
    // scheduled work can still reach the view.
    override fun detachView() {
        super.detachView()
        mProfileUploadContentUseCase.dispose()
        mRecordInteractor.dispose()
        mShareUserChooserInteractor.dispose()
        mPrepareContentInteractor.dispose()
        if (scheduledTask != null) {
            // cancel(true) may interrupt the task if it is already running; the field is cleared
            // so a later detach does not cancel it again.
            scheduledTask!!.cancel(true)
            scheduledTask = null
        }
    }

    /**
     * Renders the content with its stickers and audio: START runs on the common scheduler after
     * updateIntervalMs, then AUTO_STOP yields the rendered path.
     */
    fun onStart(path: String, mode: Int, type: FinalType, bitmap: Bitmap?, useDelay: Boolean, frameSource: io.reactivex.Flowable<List<com.pribelio.data.model.Frame>>, sourcePath: String?, destination: ContentDestination) {
        // The runnable captures every argument, so the record request is built on the scheduler
        // thread when the delay elapses, not at call time.
        val runnable = StartRecordingRunnable(this, path, mode, type, bitmap, useDelay, frameSource, sourcePath, destination)
        // commonScheduler is asserted non-null with !!, so a missing scheduler throws here. A
        // second onStart before detach replaces the stored future, so only the latest one stays
        // cancellable.
        scheduledTask = CysavikApp.getInstance().commonScheduler!!.schedule(runnable, updateIntervalMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Content without overlays needs no rendering: it is copied to a share file (mode 1 is a
     * photo, anything else a video) and handed to the view as saved media.
     */
    fun load(path: String, mode: Int, destination: ContentDestination) {
        // Example: mode 1 gives PHOTO, while mode 0 or 2 gives VIDEO; VIDEO_AR is never produced
        // here.
        val type = if (mode == 1) FinalType.PHOTO else FinalType.VIDEO
        // A load failure is not reported as an error: ViewFinishConsumer turns it into onCancel on
        // the view. Success passes the resolved path to onMediaSaved.
        mPrepareContentInteractor.subscribeWithError(FileResolvePresenter.LoadRequest(path, type, true), PreparedPathConsumer(this), ViewFinishConsumer(this))
    }

    fun sendVideoMessage(messageType: String, arObject: ChatARObject?, chatters: ArrayList<Chatter>, location: GeoPoint?, path: String) {
        // Through RecordingSubscriber, completion of the share tells the view that processing
        // started and an error goes to the view's onError; onNext values are ignored.
        mShareUserChooserInteractor.executeWith(ARShareInteractor.ShareRequest(messageType, chatters, arObject, location, path), RecordingSubscriber(this))
        // Share progress uses an offset of 50, so in chat share mode it fills the upper half of
        // the bar, after the rendering half.
        mShareUserChooserInteractor.subscribeProgress(StartProgressConsumer(this))
    }

    fun sendToWall(type: FinalType, path: String, destination: ContentDestination, fromGallery: Boolean) {
        // The when is used as an expression with no else, so adding a FinalType value stops
        // compilation until it is given a wall post type.
        val postType = when (type) {
            FinalType.PHOTO -> WallPost.TYPES.IMAGE
            FinalType.VIDEO -> WallPost.TYPES.VIDEO
            FinalType.VIDEO_AR -> WallPost.TYPES.VIDEO_AR
        }
        val postConsumer = WallPostConsumer(this, destination)
        // The lambda casts each emitted value to WallPost before handing it to WallPostConsumer.
        // Failures go to ShareErrorConsumer with the same destination.
        mProfileUploadContentUseCase.subscribeWithError(ShareUseCase.ShareParams(postType, Uri.fromFile(File(path)), fromGallery),
                Consumer<Any> { postConsumer.accept(it as WallPost) }, ShareErrorConsumer(this, destination))
        // Upload progress is observed on the use case's observeScheduler, and the subscription is
        // added to its disposables, so the dispose call in detachView also ends it.
        mProfileUploadContentUseCase.disposables.add(mProfileUploadContentUseCase.progressSubject.observeOn(mProfileUploadContentUseCase.observeScheduler).subscribe(FinishProgressConsumer(this)))
    }

    /**
     * Called from the fragment's onDestroy: tears everything down like detachView.
     */
    fun inject() {
        detachView()
    }

    // Observer for the chat share request; it reacts only to completion and errors, and both go
    // straight to the view.
    private class RecordingSubscriber(private val presenter: PostProcPresenter) : ProgressObserver<Any>() {

        override fun onNext(o: Any) {}

        override fun onError(e: Throwable) {
            presenter.mvpViewNotNull.onError(e)
        }

        override fun onComplete() {
            getTag()
            presenter.mvpViewNotNull.onProcessingStarted()
        }
    }

    // Runs on the common scheduler thread once the onStart delay passes, and holds the presenter
    // strongly until then.
    private class StartRecordingRunnable(private val presenter: PostProcPresenter, private val path: String, private val mode: Int, private val type: FinalType, private val bitmap: Bitmap?, private val useDelay: Boolean, private val frameSource: io.reactivex.Flowable<List<com.pribelio.data.model.Frame>>, private val sourcePath: String?, private val destination: ContentDestination) : Runnable {
        private val lastFrame: Bitmap? = null

        override fun run() {
            // Only a successful START result chains the AUTO_STOP request. A result whose
            // isSuccess is false ends the flow with no view or router call.
            val consumer = Consumer<RecordInteractor.RecordResult> { result ->
                if (result.isSuccess) {
                    autoStopRecording(presenter, path, mode, useDelay, sourcePath, type)
                }
            }
            val request = RecordInteractor.RecordRequest(RecordInteractor.Action.START)
            request.setOutputPath(path)
            request.setMode(mode)
            request.setType(type)
            request.setFrame(bitmap)
            request.setUseDelay(useDelay)
            request.setFrameSource(frameSource)
            request.setSourcePath(sourcePath)
            request.setLastFrame(lastFrame)
            // Only a SHARE destination marks the request as stopped; any other destination leaves
            // the flag false.
            request.setStopped(destination === ContentDestination.SHARE)
            // START errors go to the router's onFailure, not to the view.
            presenter.mRecordInteractor.subscribeWithError(request, consumer, StartErrorConsumer(presenter))
            // Record progress uses an offset of 0, so in chat share mode a value from 0 to 100
            // maps to 0 to 50, the lower half of the bar.
            presenter.mRecordInteractor.subscribeProgress(ResetProgressConsumer(presenter), ResetErrorConsumer(presenter))
        }

    }

    // Receives the AUTO_STOP result: onRenderStart is signalled for every result, but
    // onPathSelected only when isSuccess is true.
    private class AutoStopResultConsumer(private val presenter: PostProcPresenter) : Consumer<RecordInteractor.RecordResult> {

        @Throws(Exception::class)
        override fun accept(result: RecordInteractor.RecordResult) {
            getTag()
            // The message is built but not written anywhere
            val stringBuilder = StringBuilder("autoStopRecording consumer = ")
            val currentThread = Thread.currentThread()
            val shortClassName = currentThread.name
            stringBuilder.append(shortClassName)
            presenter.mvpViewNotNull.onRenderStart()
            if (result.isSuccess) {
                presenter.mvpViewNotNull.onPathSelected(result.path)
            }
        }
    }

    // AUTO_STOP failures reach the router's onFailure only when a router is set; with no router,
    // the error is just printed.
    private class AutoStopErrorConsumer(private val presenter: PostProcPresenter) : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(t: Throwable) {
            getTag()
            // The message is built but not written anywhere
            val stringBuilder = StringBuilder("autoStopRecording throwable = ")
            val currentThread = Thread.currentThread()
            val shortClassName = currentThread.name
            stringBuilder.append(shortClassName)
            t.printStackTrace()
            val router = presenter.router
            if (router != null) {
                router.onFailure()
            }
        }
    }

    private class PreparedPathConsumer(private val presenter: PostProcPresenter) : Consumer<FileResolvePresenter.LoadResult> {

        @Throws(Exception::class)
        override fun accept(result: FileResolvePresenter.LoadResult) {
            presenter.mvpViewNotNull.onMediaSaved(result.path)
        }
    }

    // Handles wall upload progress with the same 50 offset that chat share progress uses.
    private class FinishProgressConsumer(private val presenter: PostProcPresenter) : Consumer<Int> {

        @Throws(Exception::class)
        override fun accept(integer: Int) {
            updateProgress(presenter, integer, 50)
        }
    }

    private class StartProgressConsumer(private val presenter: PostProcPresenter) : Consumer<Int> {
        @Throws(Exception::class)
        override fun accept(value: Int) {
            updateProgress(presenter, value, 50)
        }
    }

    private class StartErrorConsumer(private val presenter: PostProcPresenter) : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
            presenter.router?.onFailure()
        }
    }

    private class ResetProgressConsumer(private val presenter: PostProcPresenter) : Consumer<Int> {

        @Throws(Exception::class)
        override fun accept(value: Int) {
            updateProgress(presenter, value, 0)
        }
    }

    private class ResetErrorConsumer(private val presenter: PostProcPresenter) : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
            presenter.router?.onFailure()
        }
    }

    private class ShareErrorConsumer(private val presenter: PostProcPresenter, private val destination: ContentDestination) : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
            // An HTTP 403 response sets the isOldVersionError flag, and any other failure,
            // including non-HTTP ones, passes false. The view still gets onContentPublished on
            // failure, with the destination that was given to sendToWall.
            val isOldVersionError = throwable is HttpException && throwable.code() == 403
            presenter.mvpViewNotNull.onContentPublished(destination, isOldVersionError)
        }
    }

    private class WallPostConsumer(private val presenter: PostProcPresenter, private val destination: ContentDestination) : Consumer<WallPost> {

        @Throws(Exception::class)
        override fun accept(wallPost: WallPost) {
            presenter.mvpViewNotNull.onPostCreated(destination, wallPost)
        }
    }

    // Used as the error consumer for load, so a failed file resolution ends the flow through
    // onCancel, whatever the throwable is.
    private class ViewFinishConsumer(private val presenter: PostProcPresenter) : Consumer<Any> {

        @Throws(Exception::class)
        override fun accept(t: Any) {
            presenter.mvpViewNotNull.onCancel()
        }
    }

    companion object {
        private val TAG = PostProcPresenter::class.java.simpleName

        /**
         * Delay before the START task runs. It is a mutable companion value shared by every
         * presenter instance, so changing it affects all later onStart calls.
         */
        var updateIntervalMs = 100L

        // In chat share mode the progress is halved and shifted by addProgress
        private fun updateProgress(presenter: PostProcPresenter, value: Int, addProgress: Int) {
            // Uses the nullable mvpView and silently drops the value when no view is attached.
            val view = presenter.mvpView ?: return
            // Example: value 60 with addProgress 50 gives 30 + 50 = 80, and with addProgress 0
            // gives 30. Outside chat share, 60 is shown unchanged and addProgress is ignored.
            // toInt truncates, so 61 halves to 30.
            view.setProgress(if (view.isChatShare()) (value * 0.5f).toInt() + addProgress else value)
        }

        /**
         * Builds the AUTO_STOP request with the same output path, mode, type, delay flag and
         * source path as START. It sets no frame, frame source, last frame or stopped flag.
         */
        fun autoStopRecording(presenter: PostProcPresenter, path: String,
                              mode: Int, useDelay: Boolean,
                              sourcePath: String?, type: FinalType) {

            val request = RecordInteractor.RecordRequest(RecordInteractor.Action.AUTO_STOP)
            request.setOutputPath(path)
            request.setMode(mode)
            request.setType(type)
            request.setUseDelay(useDelay)
            request.setSourcePath(sourcePath)
            presenter.mRecordInteractor.subscribeWithError(request, AutoStopResultConsumer(presenter), AutoStopErrorConsumer(presenter))
        }

        fun getTag(): String {
            return TAG
        }

    }
}
