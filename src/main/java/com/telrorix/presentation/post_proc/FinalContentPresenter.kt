/*
 * Turns a content path into a prepared file through FileResolvePresenter and routes the result by
 * entry point. Each prepare method submits a LoadRequest of path, type and a flag. On success, one
 * method notifies the router, one shows the result on the view, and one reports a gallery save.
 * Every error stops playback on the view.
 */
package com.telrorix.presentation.post_proc

import android.os.Build
import android.support.annotation.RequiresApi
import android.text.TextUtils
import com.telrorix.presentation.main.EditorPresenter
import com.cysavik.basemvp.BasePresenter
import io.reactivex.functions.Consumer
import javax.inject.Inject

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class FinalContentPresenter @Inject constructor(mPrepareContentInteractor: FileResolvePresenter) : BasePresenter<PostProcessingView, FinalContentView>() {

    private val interactor: FileResolvePresenter = mPrepareContentInteractor

    companion object {
        private val TAG = FinalContentPresenter::class.java.simpleName
        val defaultType: FinalType = FinalType.VIDEO_AR
        @JvmStatic
        val exportFinalType: FinalType get() = defaultType
        @JvmStatic
        fun isNonEmptyOr(text: CharSequence?, or: Boolean) = !TextUtils.isEmpty(text) || or
        @JvmStatic
        fun initDependencies() {
            // Both return values are discarded, so only the effect of calling these getters
            // matters.
            EditorPresenter.getTempVideoFile()
            EditorPresenter.getTempPreviewFile()
        }

    }

    override fun detachView() {
        super.detachView()
        interactor.dispose()
    }

    fun prepareContent(path: String, finalType: FinalType) {
        interactor.subscribeWithError(FileResolvePresenter.LoadRequest(path, finalType, false), Consumer { result ->
            router!!.onContentPreparedForPost(result.path, result.type)
        }, Consumer { mvpViewNotNull.stopPlayback() })
    }

    fun prepareForPost(path: String, finalType: FinalType) {
        // Only this request sets the third LoadRequest flag to true.
        interactor.subscribeWithError(FileResolvePresenter.LoadRequest(path, finalType, true), Consumer { result ->
            mvpViewNotNull.showResult(result.path, result.type)
        }, Consumer { mvpViewNotNull.stopPlayback() })
    }

    fun prepareForPreview(path: String, finalType: FinalType) {
        interactor.subscribeWithError(FileResolvePresenter.LoadRequest(path, finalType, false), Consumer {
            mvpViewNotNull.showSavedToGallery()
        }, Consumer { mvpViewNotNull.stopPlayback() })
    }
}
