/*
 * An image button that opens the profile QR code popup on click and logs an analytics event. It
 * dismisses that popup when the button leaves the window, which also ends any QR generation still
 * running.
 */
package com.cysavik.qrcode.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.injection.view.binding.ViewBinder
import com.cysavik.cnsn.R
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.util.GoogleAnalyticsTracker
import javax.inject.Inject

/**
 * Clicks cast the context to BaseAppCompatActivity, so this button must be hosted in one or a click
 * throws ClassCastException.
 */
class QRCodeButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ImageView(context, attrs, defStyle) {
    @Inject lateinit var qrCodeDialog: QRCodeDialog

    init {
        // Injection must run before the listener can fire, because an unset lateinit qrCodeDialog
        // throws when it is read.
        ViewBinder.inject(this)
        setImageResource(R.drawable.qr_personal_profile)
        setOnClickListener { view ->
            qrCodeDialog.show(context as BaseAppCompatActivity)
            GoogleAnalyticsTracker.sendEvent("User profile main", "QR code")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        qrCodeDialog.dismiss()
    }
}
