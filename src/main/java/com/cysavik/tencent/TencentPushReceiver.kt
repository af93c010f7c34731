/*
 * Receives the Tencent XG push SDK callbacks and forwards the useful ones to the injected
 * PushNotificationHandler. A successful registration passes the device token on. A text message,
 * or a notification the SDK has shown, has its JSON content flattened into a Bundle of string
 * values, which is wrapped in PushData and handed to handlePush. The tag, unregister and click
 * callbacks do nothing.
 */
package com.cysavik.tencent

import android.content.Context
import android.os.Bundle

import com.cysavik.app.CysavikApp
import com.cysavik.service.messaging.PushNotificationHandler
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushManager
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

import dagger.android.AndroidInjection

import javax.inject.Inject

import org.json.JSONException
import org.json.JSONObject

class TencentPushReceiver : XGPushBaseReceiver() {
    private val logTag = TencentPushReceiver::class.java.simpleName

    @Inject
    lateinit var notificationWorker: PushNotificationHandler

    init {
        // Injection runs at construction, before any callback arrives, using the application
        // instance because no callback context exists yet.
        AndroidInjection.inject(this, CysavikApp.getInstance())
    }

    override fun onRegisterResult(context: Context?, errorCode: Int, registerResult: XGPushRegisterResult?) {
        if (context == null || registerResult == null) {
            return
        }
        // Only error code 0 passes the token on; any other code is dropped without logging.
        if (errorCode == 0) {
            notificationWorker.updateToken(registerResult.token)
        }
    }

    override fun onUnregisterResult(context: Context?, errorCode: Int) {
        if (context == null) {
            return
        }
    }

    override fun onSetTagResult(context: Context?, errorCode: Int, tagName: String) {

    }

    override fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String) {

    }

    override fun onTextMessage(context: Context?, xgPushTextMessage: XGPushTextMessage?) {

        if (context == null || xgPushTextMessage == null) {
            return
        }
        val content = xgPushTextMessage.content
        try {
            // Content that is not a JSON object throws JSONException, which is caught below, so
            // nothing reaches the handler.
            val values = JSONObject(content)
            val bundle = Bundle()
            for (key in values.keys()) {
                // getString coerces values that are not strings, so {"type": 3} is stored as the
                // string "3".
                bundle.putString(key, values.getString(key))
            }
            val pushData = PushNotificationHandler.PushData(bundle)
            notificationWorker.handlePush(pushData)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun onNotifactionClickedResult(context: Context?, message: XGPushClickedResult?) {

    }

    override fun onNotifactionShowedResult(context: Context?, notifiShowedRlt: XGPushShowedResult?) {

        if (context == null || notifiShowedRlt == null) {
            return
        }
        val app = CysavikApp.getInstance()
        // The shown notification is cancelled by its id, and then its content is dispatched
        // exactly as in onTextMessage.
        XGPushManager.cancelNotifaction(app.applicationContext, notifiShowedRlt.notifactionId)
        val content = notifiShowedRlt.content
        try {
            val values = JSONObject(content)
            val bundle = Bundle()
            for (key in values.keys()) {
                bundle.putString(key, values.getString(key))
            }
            val pushData = PushNotificationHandler.PushData(bundle)
            notificationWorker.handlePush(pushData)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

}
