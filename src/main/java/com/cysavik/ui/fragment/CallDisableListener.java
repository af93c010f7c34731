/*
 * Confirm button of the call dialog: it saves false under the key that the call switch is loaded
 * from, then logs the event. The switch already shows off, and this is the first time that state
 * is stored.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.GoogleAnalyticsTracker;

final class CallDisableListener implements DialogInterface.OnClickListener {
    final CallSwitchListener switchListener;

    CallDisableListener(CallSwitchListener callSwitchListener) {
        this.switchListener = callSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("werqreqrewrt", false);
        GoogleAnalyticsTracker.sendEvent("Global settings", "Change call push", "Disabled");
    }
}
