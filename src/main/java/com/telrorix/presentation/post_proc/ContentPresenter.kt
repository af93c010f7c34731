/*
 * Owns the compress interactor used by ContentFragment and passes decoded bitmaps to the attached
 * view; detachView also disposes the interactor.
 */
package com.telrorix.presentation.post_proc

import android.graphics.Bitmap
import com.telrorix.bitmap.CompressBitmapInteractor
import com.cysavik.basemvp.BasePresenter
import io.reactivex.functions.Consumer
import javax.inject.Inject

class ContentPresenter @Inject constructor(mCompressBitmapInteractor: CompressBitmapInteractor) : BasePresenter<ContentView, Nothing>() {

    val interactor: CompressBitmapInteractor = mCompressBitmapInteractor

    class BitmapConsumer<T>(private val presenter: ContentPresenter) : Consumer<T> {
        override fun accept(t: T) {
            // The unchecked cast means this consumer only works on a stream of Bitmaps.
            presenter.mvpViewNotNull.showBitmap(t as Bitmap)
        }
    }

    override fun detachView() {
        super.detachView()
        interactor.dispose()
    }

}
