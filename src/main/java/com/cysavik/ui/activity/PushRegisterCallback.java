/*
 * Receives the outcome of the push registration requested from MainActivity.onResume. onSuccess
 * gets the token as data, and onFail gets an error code and message.
 */
package com.cysavik.ui.activity;

import com.tencent.android.tpush.XGIOperateCallback;

final class PushRegisterCallback implements XGIOperateCallback {
    final MainActivity activity;

    PushRegisterCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object data, int flag) {
        new StringBuilder("PushRegisterSuccess Token = ").append(data);
    }

    @Override
    public final void onFail(Object data, int errCode, String msg) {
        new StringBuilder("PushRegisterFail ").append(errCode).append(" msg = ").append(msg);
    }
}
