/*
 * Cancel button of the call confirm dialog: it turns the call switch back on, which runs
 * CallSwitchListener again and stores the enabled value.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;

final class CallCancelListener implements DialogInterface.OnClickListener {
    final CallSwitchListener switchListener;

    CallCancelListener(CallSwitchListener callSwitchListener) {
        this.switchListener = callSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.switchListener.fragment.callNotificationSwitch.setChecked(true);
    }
}
