/*
 * Lets a tap on the sounds row flip its switch, handled by SoundsSwitchListener like a direct tap.
 */
package com.cysavik.ui.fragment;

import android.view.View;

final class SoundsRowClickListener implements View.OnClickListener {
    final NotificationSettingsFragment fragment;

    SoundsRowClickListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.soundsSwitch.setChecked(!this.fragment.soundsSwitch.isChecked());
    }
}
