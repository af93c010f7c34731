/*
 * Confirm button of the vibration dialog: it stores false under the key the vibration switch is
 * loaded from and logs the event. Until then, the switch only shows off.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.GoogleAnalyticsTracker;

final class VibroDisableListener implements DialogInterface.OnClickListener {
    final VibroSwitchListener switchListener;

    VibroDisableListener(VibroSwitchListener vibroSwitchListener) {
        this.switchListener = vibroSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("asdklmdfbpoiawed", false);
        GoogleAnalyticsTracker.sendEvent("Global settings", "Vibro", "Disabled");
    }
}
