// Stand-in for Tencent XG push (com.tencent.android.tpush): a notification that the push service has shown.
package com.tencent.android.tpush;

public class XGPushShowedResult {
    private final int notifactionId;
    private final String content;

    public XGPushShowedResult(int notifactionId, String content) {
        this.notifactionId = notifactionId;
        this.content = content;
    }

    public int getNotifactionId() {
        return notifactionId;
    }

    public String getContent() {
        return content;
    }
}
