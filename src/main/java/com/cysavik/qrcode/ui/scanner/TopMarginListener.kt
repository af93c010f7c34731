/*
 * One-shot pre-draw listener placing the control container below the scanning square: its top
 * margin becomes the overlay's endOfSquare plus the toolbar height plus 10 dp. It then unregisters
 * itself, so later draws keep that margin.
 */
package com.cysavik.qrcode.ui.scanner

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.cysavik.cnsn.R
import com.cysavik.util.AppUtils

class TopMarginListener(
        private val view: View,
        private val observer: ViewTreeObserver,
        private val activity: QRCodeScannerActivity) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        val lp = view.layoutParams as FrameLayout.LayoutParams
        lp.topMargin = activity.qrOverlayView.endOfSquare + activity.resources.getDimensionPixelSize(R.dimen.toolbar_height) + AppUtils.dpToPx(10, activity)
        view.layoutParams = lp
        Log.d(QRCodeScannerActivity.TAG, "topMargin ${lp.topMargin}")
        // The observer captured at registration may no longer be alive; then the view's current
        // observer is used.
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(this)
        } else {
            view.viewTreeObserver.removeOnPreDrawListener(this)
        }
        return true
    }
}
