/*
 * Stores the liveTypingSwitch state at once in either direction and logs On or Off. Unlike the
 * other switches, turning it off asks for no confirmation.
 */
package com.cysavik.ui.fragment;

import android.widget.CompoundButton;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.GoogleAnalyticsTracker;

final class SpecialSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final NotificationSettingsFragment fragment;

    SpecialSwitchListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both branches write the key that onCreateView reads for this switch, where a missing key
        // means on.
        if(isChecked) {
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("adsg563erfb67891df", true);
            GoogleAnalyticsTracker.sendEvent("Global settings", "Special notification switch", "On");
            return;
        }

        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("adsg563erfb67891df", false);
        GoogleAnalyticsTracker.sendEvent("Global settings", "Special notification switch", "Off");
    }
}
