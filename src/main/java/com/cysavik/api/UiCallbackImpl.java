/*
 * Answers each UI failure hook with a message. HTTP errors, timeouts and network errors all show
 * the same network error, and a plain failure shows a generic one.
 */
package com.cysavik.api;

import com.cysavik.ui.MessageHelper;

public final class UiCallbackImpl implements UiCallback {
    @Override
    public void onHttpError(final int code) {
        MessageHelper.showNetworkError();
    }

    @Override
    public void onTimeout() {
        MessageHelper.showNetworkError();
    }

    @Override
    public void onNetworkError() {
        MessageHelper.showNetworkError();
    }

    @Override
    public void onFail() {
        MessageHelper.showSomethingWrong();
    }
}
