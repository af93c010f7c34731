/*
 * Lets a tap on the live typing row flip liveTypingSwitch, handled by SpecialSwitchListener like a
 * direct tap.
 */
package com.cysavik.ui.fragment;

import android.view.View;

final class SpecialRowClickListener implements View.OnClickListener {
    final NotificationSettingsFragment fragment;

    SpecialRowClickListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.liveTypingSwitch.setChecked(!this.fragment.liveTypingSwitch.isChecked());
    }
}
