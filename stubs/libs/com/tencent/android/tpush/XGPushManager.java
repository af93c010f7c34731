// Stand-in for Tencent XG push (com.tencent.android.tpush): registration succeeds at once with a device token made here; notifications are cancelled through the NotificationManager.
package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.content.Context;

import java.util.UUID;

public class XGPushManager {
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (callback != null) {
            callback.onSuccess(TOKEN, 0);
        }
    }

    public static void cancelNotifaction(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }
}
