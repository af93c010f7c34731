/*
 * A blocking popup that wraps an inner ActivityPopupWindow from create and holds only a message
 * TextView, with no buttons. The constructor replaces the host's back-press listener with an empty
 * one, so nothing in this class closes the popup on user input. Shows, dismisses and activity
 * queries are forwarded to the inner popup. onPreShow shows it centred on the decor view unless it
 * is already showing or the instance state is saved.
 */
package com.cysavik.ui.view.popup;

import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.BaseAppCompatActivity;

public final class MaintenancePopup<T extends ActivityHost> extends ActivityPopupWindow<T> {

    private ActivityPopupWindow<T> popup;
    public TextView messageText;

    /**
     * The activity must be a BaseAppCompatActivity; its back-press listener is replaced with one that does
     * nothing.
     */
    public MaintenancePopup(T activity) {
        super(activity);
        // super(activity) must run first, because getActivity here reads the reference it stored.
        LinearLayout popupContent = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_maintanence_work_popup, null);
        popup = ActivityPopupWindow.create(popupContent, getActivity());
        popup.setContentView(popupContent);

        popup.setOnDismissListener(this::onDismissed);

        // Uses the same id as DeprecatedPopup's message; it is null if this layout does not define
        // that id.
        messageText = (TextView) popupContent.findViewById(R.id.deprecated_text);

        ((BaseAppCompatActivity) getActivity()).setOnBackPressedListener(this::onBackPressed);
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
        // Forwarded to the inner popup, which dismisses only while it still has an activity.
        popup.dismiss();
    }

    @Override
    public final void dismissSafely() {
        popup.dismissSafely();
    }

    @Nullable
    @Override
    public final T getActivityIfShowable(View parent) {
        return popup.getActivityIfShowable(parent);
    }

    @Nullable
    @Override
    public final T getActivityOrNull() {
        return popup.getActivityOrNull();
    }

    @Override
    public final T getActiveActivity() {
        return popup.getActiveActivity();
    }

    @Override
    public final T getActivity() {
        return super.getActivity();
    }

    @Override
    public final void setActivity(T activity) {
        super.setActivity(activity);
    }

    @Override
    public int getPriority() {
        // Integer.MAX_VALUE - 100, which is 2147483547: below DeprecatedPopup and far above
        // InvitePopup's 10.
        return Integer.MAX_VALUE-100;
    }

    @Override
    public void onPreShow() {
        // getActivity is dereferenced without a null check, so the activity must still be
        // referenced.
        if (popup.isShowing() || getActivity().isSavedInstanceState()) return;

        // Goes through the inner popup's showability check, so it can still silently skip.
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void onDismissed() {
    }

    private void onBackPressed() {
        //do nothing
    }
}
