/*
 * Cancel button of the push confirm dialog: it switches notifications back on, which runs
 * PushSwitchListener again and stores the enabled value.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;

final class PushCancelListener implements DialogInterface.OnClickListener {
    final PushSwitchListener switchListener;

    PushCancelListener(PushSwitchListener pushSwitchListener) {
        this.switchListener = pushSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.switchListener.fragment.notificationSwitch.setChecked(true);
    }
}
