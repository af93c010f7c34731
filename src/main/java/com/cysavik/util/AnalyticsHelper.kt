/*
 * Logs a named Firebase Analytics event with no parameters through the app's shared instance. Any
 * exception thrown while logging is reported as a non-fatal instead of reaching the caller.
 */
package com.cysavik.util

import com.google.firebase.analytics.FirebaseAnalytics
import com.cysavik.app.CysavikApp

class AnalyticsHelper {
    companion object {
        @JvmStatic
        fun sendEvent(name: String) {
            val mFirebaseAnalytics: FirebaseAnalytics = CysavikApp.getInstance().firebaseAnalytics
            try {
                mFirebaseAnalytics.logEvent(name, null)
            } catch (e: Exception) {
                CysavikApp.reportNonFatal(e)
            }
        }
    }
}
