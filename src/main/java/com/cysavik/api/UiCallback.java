package com.cysavik.api;

/**
 * Hooks an operation reports to the UI, including an HTTP error code.
 */
public interface UiCallback {
    void onTimeout();

    void onNetworkError();

    void onFail();

    void onHttpError(int code);
}
