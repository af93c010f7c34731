/*
 * Handles two actions sent from the app's notifications. A cancel clears the live-typing chat when
 * the notification id is 1109, and otherwise resets the unread count for that id. A download click
 * opens NavigationActivity in a new task when the app is not in the foreground. An intent with no
 * action or any other action is ignored.
 */
package com.cysavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysavik.app.CysavikApp;
import com.cysavik.model.chat.notification.LiveTypingNotification;
import com.cysavik.ui.activity.NavigationActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.cysavik.NOTIFICATION_CANCELLED":
                    // -1 is the default when the extra is missing. That value goes to the reset
                    // branch, which reads the extra again with a default of 0.
                    int notificationId = intent.getIntExtra("notification", -1);
                    if (notificationId == 1109) {
                        // Passes the chat id extra, or -1 if it is missing, together with false.
                        LiveTypingNotification.setCurrentChat(intent.getLongExtra("asbnliuytresdcvl8543d", -1L), false);
                    } else {
                        CysavikApp.getInstance().resetUnread(intent.getIntExtra("notification", 0));
                    }
                    return;
                case "com.cysavik.DOWNLOAD_CLICK":
                    StringBuilder builder = new StringBuilder().append("onReceive ACTION_DOWNLOAD_CLICK ");
                    builder.append(CysavikApp.isAppForeground());
                    // When the app is already in the foreground, nothing is opened.
                    if (!CysavikApp.isAppForeground()) {
                        Intent navigationIntent = new Intent(context, NavigationActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                        // that is not an activity, such as this receiver's.
                        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(navigationIntent);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
