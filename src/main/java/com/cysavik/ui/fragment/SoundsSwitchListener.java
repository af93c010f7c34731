/*
 * Reacts to the sounds switch. Turning it on stores true and logs Enabled at once. Turning it off
 * waits for a confirm dialog that cannot be cancelled by back or an outside tap: cancel
 * (SoundsCancelListener) checks the switch again, and yes (SoundsDisableListener) stores false.
 * The title and button labels are taken from the application instance, and the message is passed
 * as a resource id. The dialog is kept in the fragment's shared dialog field until it is
 * dismissed.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.GoogleAnalyticsTracker;

final class SoundsSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final NotificationSettingsFragment fragment;

    SoundsSwitchListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked) {
            // When canShowDialog reports true for the host and the current dialog, no dialog
            // opens, and the switch stays off with nothing stored.
            if(GuardedAlertDialog.canShowDialog((ActivityHost) this.fragment.getActivity(), this.fragment.dialog)) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity(), R.style.startJustifyTheme);
            builder.setTitle(CysavikApp.getInstance().getString(R.string.remove_sounds)).setMessage(R.string.sounds_dialog).setNegativeButton(CysavikApp.getInstance().getString(R.string.cancel), new SoundsCancelListener(this)).setPositiveButton(CysavikApp.getInstance().getString(R.string.yes), new SoundsDisableListener(this)).setCancelable(false);
            this.fragment.dialog = builder.create();
            // Clearing the shared field on dismissal keeps the next guard from seeing a closed
            // dialog as open.
            this.fragment.dialog.setOnDismissListener(di -> clearDialog(di));
            this.fragment.dialog.show();
            TextView messageText = (TextView) this.fragment.dialog.findViewById(16908299);
            if(messageText != null) {
                messageText.setTextSize(16.0f);
                return;
            }
            return;
        }

        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("poiyttrgjdf", true);
        GoogleAnalyticsTracker.sendEvent("Global settings", "Sounds", "Enabled");
    }

    private final void clearDialog(DialogInterface dialog) {
        this.fragment.dialog = null;
    }
}
