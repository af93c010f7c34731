/*
 * Reacts to the call notification switch. Turning it on stores true and logs an event at once.
 * Turning it off stores nothing yet: it opens a confirm dialog that back and outside taps cannot
 * dismiss. Its cancel button (CallCancelListener) turns the switch back on, and its yes button
 * (CallDisableListener) stores false. The dialog sits in the fragment's shared dialog field until
 * it is dismissed.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.GoogleAnalyticsTracker;

final class CallSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final NotificationSettingsFragment fragment;

    CallSwitchListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked) {
            // When canShowDialog reports true for the host and the current dialog, this returns
            // without a dialog, so the switch stays off and nothing is stored.
            if(GuardedAlertDialog.canShowDialog((ActivityHost) this.fragment.getActivity(), this.fragment.dialog)) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity(), R.style.startJustifyTheme);
            builder.setTitle(this.fragment.getString(R.string.remove_notifications)).setMessage(R.string.call_notif_dialog).setNegativeButton(this.fragment.getString(R.string.cancel), new CallCancelListener(this)).setPositiveButton(this.fragment.getString(R.string.yes), new CallDisableListener(this)).setCancelable(false);
            this.fragment.dialog = builder.create();
            // Nulling the shared field on dismissal means later dialog checks see no open dialog.
            this.fragment.dialog.setOnDismissListener(di -> clearDialog(di));
            this.fragment.dialog.show();
            TextView messageText = (TextView) this.fragment.dialog.findViewById(16908299);
            if(messageText != null) {
                messageText.setTextSize(16.0f);
                return;
            }
            return;
        }

        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("werqreqrewrt", true);
        GoogleAnalyticsTracker.sendEvent("Global settings", "Change call push", "Enabled");
    }

    private final void clearDialog(DialogInterface dialog) {
        this.fragment.dialog = null;
    }
}
