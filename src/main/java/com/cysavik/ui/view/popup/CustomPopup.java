/*
 * Shows a popup whose content, text, delay and dismiss callback all come from a caller-supplied
 * PopupHost. The constructor builds an inner ActivityPopupWindow from the host's container. Show,
 * dismiss and activity-lookup calls are forwarded to that inner window instead of being handled by
 * this object. Calling onPreShow schedules a centered show after the host's delay, and the inner
 * window's dismiss listener reports back through host.onDismiss.
 */
package com.cysavik.ui.view.popup;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ActivityHost;

public final class CustomPopup<T extends ActivityHost> extends ActivityPopupWindow<T> {

    /**
     * Some callbacks are read once in the constructor (container and text), getDelay is read each
     * time onPreShow runs, and onDismiss is called from the inner window's dismiss listener.
     */
    public interface PopupHost {

        @Nullable
        String getText();

        @NonNull
        ViewGroup getContainer();

        long getDelay();

        void onDismiss();

    }

    private ActivityPopupWindow<T> popup;
    private PopupHost host;

    public CustomPopup(T activity, PopupHost host) {
        super(activity);

        this.host = host;
        this.popup = create(this.host.getContainer(), getActivity());
        popup.setOnDismissListener(this::onDismissed);
        // The close button and the text view are optional in the container. When a lookup returns
        // null, that wiring is skipped, so a container without them still works but has no
        // built-in close control.
        if (popup.getContentView().findViewById(R.id.close) != null) {
            popup.getContentView().findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
        }
        if (popup.getContentView().findViewById(R.id.popup_text) != null) {
            ((TextView) popup.getContentView().findViewById(R.id.popup_text)).setText(this.host.getText());
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        popup.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showSafely(View parent, int gravity, int x, int y) {
        popup.showSafely(parent, gravity, x, y);
    }

    @Override
    public void dismiss() {
        popup.dismiss();
    }

    @Override
    public void dismissSafely() {
        popup.dismissSafely();
    }

    @Override
    public T getActivityIfShowable(View parent) {
        return popup.getActivityIfShowable(parent);
    }

    @Override
    public T getActivityOrNull() {
        return popup.getActivityOrNull();
    }

    @Override
    public T getActiveActivity() {
        return popup.getActiveActivity();
    }

    @Override
    public T getActivity() {
        return super.getActivity();
    }

    @Override
    public void setActivity(T activity) {
        super.setActivity(activity);
    }

    @Override
    public boolean isShowing() {
        if (popup == null) {
            return false;
        }

        return popup.isShowing();
    }

    private void onDismissed() {
        host.onDismiss();
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void showSelf() {
        showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onPreShow() {
        // The Handler is bound to the looper of the thread that calls onPreShow, so showSelf runs
        // there after getDelay() milliseconds. Even a delay of 0 defers the show to a later
        // message.
        new Handler().postDelayed(this::showSelf, host.getDelay());
    }

}
