/*
 * Confirm button of the push dialog: it saves false under the key the push switch is loaded from,
 * then logs the event. Until this runs, the off state is only shown and not stored.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.GoogleAnalyticsTracker;

final class PushDisableListener implements DialogInterface.OnClickListener {
    final PushSwitchListener switchListener;

    PushDisableListener(PushSwitchListener pushSwitchListener) {
        this.switchListener = pushSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("uuytresa", false);
        GoogleAnalyticsTracker.sendEvent("Global settings", "Change push", "Disabled");
    }
}
