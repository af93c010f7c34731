/*
 * Renders the app's share URL as a QR code PNG in the storage's QR file, as a Flowable use case on
 * the given schedulers. Each run deletes the old file, encodes the URL with a UTF-8 hint, turns
 * the bit matrix into a bitmap through encodeBitmap and writes it as PNG. Only after a successful
 * write does it record the encoded URL through TinyDbWrap, and then it emits the file.
 */
package com.cysavik.qrcode.encoding

import android.graphics.Bitmap
import android.support.v4.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.cysavik.api.storage.MediaStorage
import com.cysavik.app.CysavikApp
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.cnsn.R
import com.cysavik.pref.TinyDbWrap
import io.reactivex.Flowable
import io.reactivex.Scheduler
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class QrCodeGenerator(subscribeScheduler: Scheduler?, observeScheduler: Scheduler?
) : BaseUseCase<File, Any?>(subscribeScheduler, observeScheduler) {

    override fun buildObservable(parameter: Any?): Flowable<File> = Flowable.fromCallable<File> {
        val before = System.currentTimeMillis()
        val file = MediaStorage.getQrFile()
        // Exceptions are printed and rethrown, so this File is emitted only when the image was
        // written.
        file.delete()
        var outputStream: FileOutputStream? = null
        try {
            val encodeHints = hashMapOf(Pair(EncodeHintType.CHARACTER_SET, Charsets.UTF_8.name()))
            // A width and height of 0 make the writer return the smallest matrix the code needs,
            // including its quiet-zone margin.
            val matrix = QRCodeWriter().encode(CysavikApp.getInstance().shareUrl, BarcodeFormat.QR_CODE, 0, 0, encodeHints)
            val bitmap = matrix.encodeBitmap()

            outputStream = FileOutputStream(file)
            // PNG is lossless, so the quality argument has no effect here.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                throw IOException("QR code image could not be written")
            }
            TinyDbWrap.getInstance().setQrCodeUrl(CysavikApp.getInstance().shareUrl)
            "qr code generate ${System.currentTimeMillis() - before} ${CysavikApp.getInstance().shareUrl}"
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            try {
                // The stream is closed on success and on failure. A failed close is only printed
                // and does not change the result.
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        file
    }

    private companion object {
        fun BitMatrix.encodeBitmap(): Bitmap {
            val width = getWidth()
            val height = getHeight()
            // Pixels are stored row by row, so (x, y) sits at y * width + x. For example, with
            // width 25 the point (3, 2) lands at index 53.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    // Set modules take the selected navigation tab color, and unset modules take
                    // the constant -1.
                    pixels[offset + x] = if (get(x, y)) ContextCompat.getColor(CysavikApp.getInstance(), R.color.tab_main_navigation_bg_selected) else -1
                }
            }

            // ARGB_8888 holds one int per pixel, which matches the array passed to setPixels.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        }
    }
}
