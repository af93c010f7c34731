/*
 * Refreshes the shared time formatter on every broadcast. If a MainActivity can still be reached
 * through the weak reference, it also redraws the chat fragment's message list, so the times shown
 * use the refreshed formatter.
 */
package com.cysavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.util.TimeFormatter;

import java.lang.ref.WeakReference;

public class TimeZoneReceiver extends BroadcastReceiver {
    public WeakReference<MainActivity> activityRef;

    @Override
    public void onReceive(Context context, Intent intent) {
        TimeFormatter.getInstance().refreshTimeFormatter();
        if (activityRef == null) {
            return;
        }
        MainActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // Finds the fragment by the tag of ChatFragment's class name. If no fragment is added
        // under that tag, or its adapter is not set, nothing is redrawn.
        ChatFragment fragment = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        if (fragment != null && fragment.messagesAdapter != null) {
            fragment.messagesAdapter.notifyDataSetChanged();
        }
    }
}
