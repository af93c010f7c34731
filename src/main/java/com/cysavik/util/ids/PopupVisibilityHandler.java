package com.cysavik.util.ids;

/**
 * Watches a popup menu: when the menu reports that its state no longer holds (its anchor went
 * away or it was closed from outside) the invalid listener runs; when the menu closes, the reset
 * listener runs.
 */
public final class PopupVisibilityHandler {

    public interface OnInvalidListener {
        void onInvalid();
    }

    public interface OnResetListener {
        void onReset();
    }

    private final OnInvalidListener invalidListener;
    private final OnResetListener resetListener;

    public PopupVisibilityHandler(OnInvalidListener invalidListener, OnResetListener resetListener) {
        this.invalidListener = invalidListener;
        this.resetListener = resetListener;
    }

    public void onInvalid() {
        if (invalidListener != null) {
            invalidListener.onInvalid();
        }
    }

    public void onReset() {
        if (resetListener != null) {
            resetListener.onReset();
        }
    }
}
