/*
 * Runnable that opens or creates a two-person chat for chatId on behalf of the scanner activity.
 * It pauses scanning and shows the progress view first; both the result and the error callback
 * hide progress and clear the remembered barcode so the same code can be handled again.
 */
package com.cysavik.qrcode.ui.scanner

import android.util.Log
import android.view.View
import com.cysavik.asynctask.chat.ChatLoader
import com.cysavik.util.CallbackSubscriber

class ChatStarter(
        private val activity: QRCodeScannerActivity,
        private val chatId: Long) : Runnable {

    override fun run() {
        Log.d(QRCodeScannerActivity.TAG, "startChatWithUser $chatId")
        // Scanning is not resumed here; in the shown code only the error popup's dismiss listener
        // calls resumeScanning.
        activity.pauseScanning()
        activity.progress.visibility = View.VISIBLE
        activity.openOrCreateTwosomeChat(chatId, true, false, object : CallbackSubscriber() {
            override fun onNext(t: Any?) {
                super.onNext(t as ChatLoader.ChatLoadResult)
                activity.progress.visibility = View.GONE
                activity.clearLastBarcode()
            }

            override fun onError(t: Throwable?) {
                super.onError(t)
                activity.progress.visibility = View.GONE
                activity.clearLastBarcode()
                Log.d(QRCodeScannerActivity.TAG, "startChatWithUser onError ${t?.message}")
            }
        })
    }
}
