/*
 * A blocking popup that wraps an inner ActivityPopupWindow built by create, with a message, a
 * close button and an update button. Shows, dismisses and activity queries are forwarded to the
 * inner popup, while getActivity and setActivity use this object's own reference. Close dismisses
 * and finishes the host; update first calls redirectToPlayMarketApp. The host's back-press
 * listener is replaced with an empty one. onPreShow shows the popup centred on the decor view.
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

public final class DeprecatedPopup<T extends ActivityHost> extends ActivityPopupWindow<T> {

    private ActivityPopupWindow<T> popup;
    public TextView messageText;

    /**
     * The activity must be a BaseAppCompatActivity: the constructor casts it and replaces its back-press
     * listener with one that does nothing.
     */
    public DeprecatedPopup(T activity) {
        super(activity);
        // super(activity) must run first, because getActivity here reads the reference it stored.
        LinearLayout popupContent = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_deprecated_popup, null);
        // create already uses popupContent as the content view; setContentView sets the same view
        // again.
        popup = ActivityPopupWindow.create(popupContent, getActivity());
        popup.setContentView(popupContent);

        // onDismissed is empty, so dismissal triggers nothing extra.
        popup.setOnDismissListener(this::onDismissed);

        messageText = (TextView) popupContent.findViewById(R.id.deprecated_text);

        TextView closeButton = (TextView) popupContent.findViewById(R.id.close);
        closeButton.setOnClickListener(this::onCloseClicked);

        TextView updateButton = (TextView) popupContent.findViewById(R.id.update);
        updateButton.setOnClickListener(this::onUpdateClicked);
        ((BaseAppCompatActivity) getActivity()).setOnBackPressedListener(this::onBackPressed);
    }

    private void onCloseClicked(View view) {
        // The popup is dismissed before finish so its window is not left attached to a finishing
        // activity.
        popup.dismiss();
        getActivity().finish();
    }

    private void onUpdateClicked(View view) {
        ((BaseAppCompatActivity) getActivity()).redirectToPlayMarketApp();
        popup.dismiss();
        getActivity().finish();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The inner popup applies its own showability check, so this call can silently do nothing.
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
        // Reads this object's reference, not the inner popup's; both hold the same activity after
        // the constructor.
        return super.getActivity();
    }

    @Override
    public final void setActivity(T activity) {
        super.setActivity(activity);
    }

    @Override
    public int getPriority() {
        // Integer.MAX_VALUE, above MaintenancePopup's MAX_VALUE-100 and InvitePopup's 10.
        return Integer.MAX_VALUE;
    }

    @Override
    public void onPreShow() {
        // getActivity is dereferenced without a null check, so the activity must still be
        // referenced.
        if (popup.isShowing() || getActivity().isSavedInstanceState()) return;

        // Goes through the inner popup's check, so it still skips when the decor view has no
        // window token or the activity is finishing or stopped.
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void onDismissed() {
    }

    private void onBackPressed() {
        //do nothing
    }
}
