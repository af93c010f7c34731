/*
 * Responds to any broadcast by fetching the app instance and calling CysavikApp.openShareLink,
 * ignoring the context and intent.
 */
package com.cysavik.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cysavik.app.CysavikApp

class VersionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        CysavikApp.getInstance()
        CysavikApp.openShareLink()
    }
}
