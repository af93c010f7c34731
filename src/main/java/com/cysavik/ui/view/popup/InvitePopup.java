/*
 * An invite popup that wraps an inner ActivityPopupWindow from create and has a single invite
 * button. onPreShow acts only when the stored invite counter equals 2 and the counter under the
 * key recordInviteShown increments is still 0. It then posts the show 300 ms later on the main
 * handler. Tapping invite, or a manual back press while showing, sends an analytics event and
 * calls recordInviteShown. Other show, dismiss and activity calls are forwarded to the inner
 * popup.
 */
package com.cysavik.ui.view.popup;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

public final class InvitePopup<T extends ActivityHost> extends ActivityPopupWindow<T> {

    private ActivityPopupWindow<T> popup;

    public InvitePopup(T activity) {
        super(activity);
        LinearLayout popupContent = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_invite_popup, null);
        popup = ActivityPopupWindow.create(popupContent, getActivity());
        popup.setContentView(popupContent);

        popup.setOnDismissListener(this::onDismissed);

        TextView invite = (TextView) popupContent.findViewById(R.id.invite);
        invite.setOnClickListener(this::onInviteClicked);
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
        // Priority 10, below both blocking popups.
        return 10;
    }

    @Override
    public void onPreShow() {
        TinyDbWrap.TinyDbHolder.getInstance();
        // Both conditions must hold; for example, an invite counter of 3 or a stored value of 1
        // returns without showing.
        if (TinyDbWrap.getInviteCounter() != 2L) return;
        if (TinyDbWrap.TinyDbHolder.getInstance().getInt("ksjhrgkjkrksj", 0) != 0) return;

        // The 300 ms delay means the activity state can change, so showInvitePopup checks it
        // again.
        CysavikApp.getInstance().mainHandler.postDelayed(this::showInvitePopup, 300);
    }

    private void showInvitePopup() {
        // getActivity is dereferenced without a null check, so the activity must still be
        // referenced when the delayed call runs.
        if (!getActivity().isFinishing()) {
            if (popup.getActivityIfShowable(getActivity().getWindow().getDecorView()) == null) {
                return;
            }
            // showSafely skips the check just done; the event is sent once the check passes, even
            // if showSafely then catches an exception.
            popup.showSafely(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            GoogleAnalyticsTracker.sendEvent("Viral Invite", "Popup 1 showed");
        }
    }

    private void onDismissed() {

    }

    private void onInviteClicked(View view) {
        GoogleAnalyticsTracker.sendEvent("Viral Invite", "Popup 1 invite clicked", "Invite");
        // Recorded before the invite opens and before dismiss, so the stored value changes even if
        // openInvite throws.
        recordInviteShown();
        AppUtils.openInvite((Activity) getActivity(), view);
        popup.dismiss();
    }

    @Override
    public final boolean handleBackPress(boolean isManualBackClick) {
        // Returns true whenever the inner popup was showing, and dismisses it. Only a manual back
        // click is logged and recorded; other back presses just dismiss.
        if (popup != null && popup.isShowing()) {
            if (isManualBackClick) {
                GoogleAnalyticsTracker.sendEvent("Viral Invite", "Popup 1 invite clicked", "Back");
                recordInviteShown();
            }
            popup.dismiss();
            return true;
        }
        return false;
    }

    private static void recordInviteShown() {
        // Stores the current time under one key and increments the key that onPreShow checks with
        // getInt.
        TinyDbWrap.TinyDbHolder.getInstance().putLong("hfjh674mfnsjnfa", System.currentTimeMillis());
        TinyDbWrap.TinyDbHolder.getInstance().incrementCounter("ksjhrgkjkrksj");
    }
}
