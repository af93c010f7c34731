/*
 * Lets a tap anywhere on the call row flip its switch, so CallSwitchListener handles it just like
 * a tap on the switch itself.
 */
package com.cysavik.ui.fragment;

import android.view.View;

final class CallRowClickListener implements View.OnClickListener {
    final NotificationSettingsFragment fragment;

    CallRowClickListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.callNotificationSwitch.setChecked(!this.fragment.callNotificationSwitch.isChecked());
    }
}
