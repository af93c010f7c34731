/*
 * Shows a popup with the user's QR code, plus buttons to scan a code, share the code image, or
 * close. The popup is built once on the first show call and reused until dismiss clears it. The
 * image comes from the saved QR file when that file is non-empty and not marked outdated.
 * Otherwise it is generated asynchronously by the QR generator. Hosts must call dismiss when
 * finished so the generation subscription is disposed.
 */
package com.cysavik.qrcode.ui

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.cysavik.api.storage.MediaStorage
import com.cysavik.cnsn.R
import com.cysavik.pref.TinyDbWrap
import com.cysavik.qrcode.encoding.QrCodeGenerator
import com.cysavik.qrcode.ui.scanner.QRCodeScannerActivity
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.view.AnimatedPopupWindow
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import com.cysavik.util.contacts.ShareHelper
import com.cysavik.util.image.ImageOptions
import io.reactivex.functions.Consumer
import java.io.File

class QRCodeDialog(private val generateQRCodeUseCase: QrCodeGenerator) {

    /**
     * Stays null until the first show call. Only dismiss() resets it, so closing the popup by a
     * tap keeps the same instance for the next show.
     */
    private var popupWindow: AnimatedPopupWindow<BaseAppCompatActivity>? = null

    /**
     * Subtracted from both screen dimensions. For example, a 1080x1920 screen with margin 100
     * gives a 980x1820 popup. With 0 the popup keeps its default size and its layout background.
     */
    var margin: Int = 0

    fun show(activity: BaseAppCompatActivity) {
        // Building and wiring the views happens only once per instance, so repeated show calls
        // reuse the same listeners and image.
        if (popupWindow == null) {
            val view = LayoutInflater.from(activity.activity).inflate(R.layout.popup_qr_code, null)
            val popupWindow = AnimatedPopupWindow<BaseAppCompatActivity>(view, activity)
            this.popupWindow = popupWindow

            if (margin != 0) {
                val display = activity.windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                popupWindow.width = size.x - margin
                popupWindow.height = size.y - margin
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    @Suppress("DEPRECATION")
                    view.setBackgroundDrawable(null)
                } else {
                    view.background = null
                }
            }
            // A tap anywhere on the popup root closes it.
            view.setOnClickListener { this@QRCodeDialog.popupWindow?.dismiss() }
            view.findViewById<View>(R.id.qr_reader).setOnClickListener { view ->
                if (activity is QRCodeScannerActivity) {
                    this@QRCodeDialog.popupWindow?.dismiss()
                } else {
                    // The scan result returns to the host activity with request code 300.
                    activity.startActivityForResult(Intent(activity as Context, QRCodeScannerActivity::class.java), 300)
                    this@QRCodeDialog.popupWindow?.dismiss()
                }
                GoogleAnalyticsTracker.sendEvent("My QR code pop up", "Clicked", "Scan QR")
            }
            view.findViewById<View>(R.id.qr_share).setOnClickListener { view ->
                try {
                    ImageLoader.getInstance().diskCache.remove("file://" + Uri.parse(MediaStorage.getQrFile().path))
                    val uri = AppUtils.getUriForFileCompat(MediaStorage.getQrFile())
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/png"
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.putExtra(Intent.EXTRA_TEXT, ShareHelper.getShareText())
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.startActivity(Intent.createChooser(intent, "Share Image"))
                } catch (e: Exception) {
                    MessageHelper.showStringToastDefault(R.string.no_appropriate_apps)
                }
                GoogleAnalyticsTracker.sendEvent("My QR code pop up", "Clicked", "Share QR")
            }
            view.findViewById<View>(R.id.cancel).setOnClickListener { view ->
                this@QRCodeDialog.popupWindow?.dismiss()
                GoogleAnalyticsTracker.sendEvent("My QR code pop up", "Clicked", "Not now")
            }
            val imageView = view.findViewById<ImageView>(R.id.qr_code)
            var needGenerate = true
            val qrFile = MediaStorage.getQrFile()
            // A missing file has length 0, so it also leads to generation.
            if (qrFile.length() > 0 && !TinyDbWrap.getInstance().isQrCodeOutdated()) {
                needGenerate = false
                ImageLoader.getInstance().displayImage("file://" + qrFile.path, imageView, ImageOptions.getInstance().getProfileOptions())
            }
            if (needGenerate) {
                // The generated file is shown with blur options, while a reused file uses profile
                // options. On error the trace is printed and the image stays empty.
                generateQRCodeUseCase.subscribeWithError(ShareHelper.getShareText(), Consumer<File> { file ->
                    ImageLoader.getInstance().displayImage("file://" + file.path, imageView, ImageOptions.getInstance().getBlurOptions())
                }, Consumer<Throwable> { throwable -> throwable.printStackTrace() })
            }

            // The dismiss listener leaves popupWindow set.
            popupWindow.setOnDismissListener { StringBuilder("dismiss ").append(hashCode()) }
            popupWindow.isOutsideTouchable = true
            popupWindow.setShowAnimation()
            popupWindow.setHideAnimation()
        }
        val popupWindow = this.popupWindow
        // Nothing is shown if the popup is already visible or the activity has saved its state.
        if (!popupWindow!!.isShowing && !activity.isSavedInstanceState) {
            popupWindow.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        }
    }

    fun dismiss() {
        popupWindow?.dismiss()
        // Ends the generation subscription, so a pending result is not delivered to this popup's
        // image.
        generateQRCodeUseCase.dispose()
        popupWindow = null
    }

}
