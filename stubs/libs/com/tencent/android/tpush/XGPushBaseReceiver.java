// Stand-in for Tencent XG push (com.tencent.android.tpush): the app's push receiver. Broadcasts are handed on by action: PUSH_MESSAGE as a text message (extra "content"); FEEDBACK as a shown notification when it has extra "notifactionId", else as a registration result (extras "errorCode", "token").
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content")));
        } else if (ACTION_FEEDBACK.equals(action)) {
            if (intent.hasExtra("notifactionId")) {
                onNotifactionShowedResult(context, new XGPushShowedResult(
                        intent.getIntExtra("notifactionId", 0), intent.getStringExtra("content")));
            } else {
                onRegisterResult(context, intent.getIntExtra("errorCode", -1),
                        new XGPushRegisterResult(intent.getStringExtra("token")));
            }
        }
    }
}
