// Stand-in for Tencent XG push (com.tencent.android.tpush): a notification the user tapped.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String content;

    public XGPushClickedResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
