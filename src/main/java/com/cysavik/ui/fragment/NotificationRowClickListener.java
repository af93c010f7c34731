/*
 * Lets a tap on the push notification row flip its switch, so PushSwitchListener handles it
 * exactly like a direct tap.
 */
package com.cysavik.ui.fragment;

import android.view.View;

final class NotificationRowClickListener implements View.OnClickListener {
    final NotificationSettingsFragment fragment;

    NotificationRowClickListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.notificationSwitch.setChecked(!this.fragment.notificationSwitch.isChecked());
    }
}
