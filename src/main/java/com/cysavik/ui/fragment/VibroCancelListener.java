/*
 * Cancel button of the vibration confirm dialog: it checks the vibration switch again, which runs
 * VibroSwitchListener so it stores true and logs it.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;

final class VibroCancelListener implements DialogInterface.OnClickListener {
    final VibroSwitchListener switchListener;

    VibroCancelListener(VibroSwitchListener vibroSwitchListener) {
        this.switchListener = vibroSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.switchListener.fragment.vibroSwitch.setChecked(true);
    }
}
