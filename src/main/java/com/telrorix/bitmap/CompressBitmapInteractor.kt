/*
 * Decodes an image file into a Bitmap with sides limited to a fixed size, offered as a use case
 * that emits one Bitmap per subscription. CompressParams holds the path and limit, ResizeCallable
 * defers the decode until subscription, and buildObservable wraps it in a Flowable.
 */
package com.telrorix.bitmap

import android.graphics.Bitmap
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.util.AppUtils
import io.reactivex.Flowable
import io.reactivex.Scheduler
import java.util.concurrent.Callable

class CompressBitmapInteractor(subscribeOn: Scheduler?, observeOn: Scheduler?) : BaseUseCase<Bitmap, CompressBitmapInteractor.CompressParams>(subscribeOn, observeOn) {

    class CompressParams(val path: String) {
        /**
         * Fixed at 1920 and not a constructor argument, so two params with the same path are
         * always equal.
         */
        val maxImageSideSize: Int = 1920

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CompressParams) return false

            if (path != other.path) return false
            if (maxImageSideSize != other.maxImageSideSize) return false

            return true
        }

        override fun hashCode(): Int {
            var result = path.hashCode()
            result = 31 * result + maxImageSideSize
            return result
        }

        override fun toString(): String {
            return "Parameter(path=$path, maxImageSideSize=$maxImageSideSize)"
        }
    }

    private class ResizeCallable(private val params: CompressParams) : Callable<Bitmap> {
        override fun call(): Bitmap {
            return AppUtils.decodeSampledBitmap(params.path, params.maxImageSideSize)
        }
    }

    override fun buildObservable(parameter: CompressParams?): Flowable<Bitmap> {
        // The !! makes a null parameter throw while building; an exception from the decode arrives
        // as onError.
        return Flowable.fromCallable(ResizeCallable(parameter!!))
    }
}
