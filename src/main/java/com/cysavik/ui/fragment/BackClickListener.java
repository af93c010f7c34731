/*
 * Handles the back control of the notification settings screen by asking the host activity to pop
 * the fragment; it does nothing when no activity comes back from the fragment's weak reference.
 */
package com.cysavik.ui.fragment;

import android.view.View;

import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.util.AppUtils;

final class BackClickListener implements View.OnClickListener {
    final NotificationSettingsFragment fragment;

    BackClickListener(NotificationSettingsFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public final void onClick(View view) {
        MainSettingsActivity activity = AppUtils.getActivityFromRef(this.fragment.activityRef);
        if (activity != null) {
            activity.popBackStack(this.fragment);
        }
    }
}
