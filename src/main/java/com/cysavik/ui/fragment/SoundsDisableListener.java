/*
 * Confirm button of the sounds dialog: it stores false under the key the sounds switch is loaded
 * from and logs the event. The unchecked switch becomes a stored setting only here.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.GoogleAnalyticsTracker;

final class SoundsDisableListener implements DialogInterface.OnClickListener {
    final SoundsSwitchListener switchListener;

    SoundsDisableListener(SoundsSwitchListener soundsSwitchListener) {
        this.switchListener = soundsSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("poiyttrgjdf", false);
        GoogleAnalyticsTracker.sendEvent("Global settings", "Sounds", "Disabled");
    }
}
