/*
 * Inflates the invite layout into an inner ActivityPopupWindow and forwards display and activity
 * calls to it. onPreShow checks the stored int under "ksjhrgkjkrksj" and the daysSince value of
 * the stored start time, then posts showPopup on the app's main handler. showPopup removes that
 * key and stores the show time under "hfjh674mfnsjnfa", so the check cannot pass again until the
 * key is set back to 1. The button and back-press handlers log an analytics event and then
 * dismiss.
 */
package com.cysavik.ui.view.popup;

import android.app.Activity;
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

public final class InvitePopup2<T extends ActivityHost> extends ActivityPopupWindow<T> {

    private ActivityPopupWindow<T> popup;

    public InvitePopup2(T activity) {
        super(activity);
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_welcome_popup, null);
        popup = create(layout, getActivity());
        popup.setContentView(layout);
        // With a no-op dismiss listener, a dismissal starts no further work. The invite and
        // not-now handlers log their own events before calling dismiss.
        popup.setOnDismissListener(InvitePopup2::noop);
        ((TextView) layout.findViewById(R.id.invite)).setOnClickListener(this::onInviteClicked);
        layout.findViewById(R.id.not_now).setOnClickListener(this::onNotNowClicked);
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
    protected void dismissSafely() {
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

    /**
     * The priority rises with the daysSince result: a value of 10 gives 3, a value of 7 gives 0,
     * and anything before day 7 gives a negative number.
     */
    public static int getInviteDelay() {
        return AppUtils.daysSince(TinyDbWrap.TinyDbHolder.getInstance().getOrInitTime()) - 7;
    }

    @Override
    public int getPriority() {
        return getInviteDelay();
    }

    @Override
    public void onPreShow() {
        // Both conditions must hold. The key must equal exactly 1, and an absent key reads as 0.
        // The daysSince value must be at least 7, the same threshold that getInviteDelay
        // subtracts.
        if (TinyDbWrap.TinyDbHolder.getInstance().getInt("ksjhrgkjkrksj", 0) == 1
                && AppUtils.daysSince(TinyDbWrap.TinyDbHolder.getInstance().getOrInitTime()) >= 7) {
            CysavikApp.getInstance().mainHandler.postDelayed(this::showPopup, 300);
        }
    }

    private void showPopup() {
        // The show runs 300 ms after it is posted, and in that time the activity may start
        // finishing or stop being showable. In either case this returns without showing the popup
        // or touching stored state.
        if (getActivity().isFinishing()) return;
        if (popup.getActivityIfShowable(getActivity().getWindow().getDecorView()) == null) return;

        popup.showSafely(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The key is removed only after a show, so an aborted attempt leaves it at 1 and a later
        // onPreShow can try again.
        TinyDbWrap.TinyDbHolder.getInstance().remove("ksjhrgkjkrksj");
        TinyDbWrap.TinyDbHolder.getInstance().putLong("hfjh674mfnsjnfa", System.currentTimeMillis());
        GoogleAnalyticsTracker.sendEvent("Viral Invite", "Popup 2 showed");
    }

    private void onInviteClicked(View v) {
        AppUtils.openInviteActivity((Activity) getActivity(), v, true);
        GoogleAnalyticsTracker.sendEvent("Viral Invite", "Popup 2 invite clicked", "Invite");
        popup.dismiss();
    }

    private void onNotNowClicked(View v) {
        GoogleAnalyticsTracker.sendEvent("Viral Invite", "Popup 2 invite clicked", "Not now");
        popup.dismiss();
    }

    @Override
    public boolean handleBackPress(boolean logDismiss) {
        if (popup != null && popup.isShowing()) {
            // logDismiss only controls the analytics event. While the popup is showing, it is
            // dismissed and true is returned either way.
            if (logDismiss) GoogleAnalyticsTracker.sendEvent("Viral Invite", "Popup 2 invite clicked", "Back");
            popup.dismiss();
            return true;
        } else {
            return false;
        }
    }

    private static void noop() {
    }
}
