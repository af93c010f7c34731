package com.cysavik.api;

/**
 * Hooks an operation reports to the UI, including integer progress.
 */
public interface UiCallback {
    void onTimeout();

    void onFinish();

    void onFail();

    void onProgress(int progress);
}
