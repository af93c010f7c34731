/*
 * An AlertDialog subclass with a null-context constructor and a static check that combines the
 * host's state with the dialog's showing state.
 */
package com.cysavik.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.annotation.Nullable;

import com.cysavik.ui.activity.ActivityHost;

public class GuardedAlertDialog extends AlertDialog {
    private static final String TAG = "c";

    protected GuardedAlertDialog() {
        super(null);
    }

    public static boolean canShowDialog(@Nullable ActivityHost activity, Dialog dialog) {
        // Returns true when activity is null, its instance state is saved, or dialog is non-null
        // and showing; it returns false only when all three are false.
        return (activity == null) || activity.isSavedInstanceState() || (dialog != null && dialog.isShowing());
    }
}
