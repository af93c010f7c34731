package com.cysavik.ui.fragment;

import android.content.DialogInterface;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AnalyticsTracker2;

/**
 * Yes in the push confirmation. Stores push as off and reports it; the switch is already
 * unchecked.
 */
final class PushDisableListener implements DialogInterface.OnClickListener {
    final PushSwitchListener switchListener;

    PushDisableListener(PushSwitchListener pushSwitchListener) {
        this.switchListener = pushSwitchListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("uuytresa", false);
        AnalyticsTracker2.sendEvent("Global settings", "Change push", "Disabled");
    }
}
