/*
 * Lets a tap on the vibration row flip its switch, handled by VibroSwitchListener like a direct
 * tap.
 */
package com.cysavik.ui.fragment;

import android.view.View;

final class VibroRowClickListener implements View.OnClickListener {
    final NotificationSettingsFragment fragment;

    VibroRowClickListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.vibroSwitch.setChecked(!this.fragment.vibroSwitch.isChecked());
    }
}
