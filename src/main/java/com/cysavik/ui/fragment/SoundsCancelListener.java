/*
 * Cancel button of the sounds confirm dialog: it puts the sounds switch back on, which runs
 * SoundsSwitchListener again so it stores true and logs it.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;

final class SoundsCancelListener implements DialogInterface.OnClickListener {
    final SoundsSwitchListener switchListener;

    SoundsCancelListener(SoundsSwitchListener soundsSwitchListener) {
        this.switchListener = soundsSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.switchListener.fragment.soundsSwitch.setChecked(true);
    }
}
