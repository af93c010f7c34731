/*
 * Prompts the user to update the app through an inner ActivityPopupWindow built from the update
 * layout, and forwards display and activity calls to it. onPreShow posts showPopup one second
 * later with no stored-condition check, and a successful show records the current time under
 * "sdurvmalogwo". The constructor installs a back-press listener on the activity, which
 * onBackPressed clears after dismissing.
 */
package com.cysavik.ui.view.popup;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;

public final class UpdatePopup<T extends ActivityHost> extends ActivityPopupWindow<T> {

    private ActivityPopupWindow<T> popup;

    public UpdatePopup(T activity) {
        super(activity);
        // The host must be a BaseAppCompatActivity. The constructor sets the activity's back-press
        // listener at once, before the popup is shown.
        LinearLayout updateBanner = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_update_popup, null);
        popup = create(updateBanner, getActivity());
        popup.setContentView(updateBanner);
        ((TextView) updateBanner.findViewById(R.id.close)).setOnClickListener(this::onSkipClicked);
        ((TextView) updateBanner.findViewById(R.id.update)).setOnClickListener(this::onUpdateClicked);
        ((BaseAppCompatActivity) getActivity()).setOnBackPressedListener(this::onBackPressed);
        // The note view is the layout's "text" id.
        HelveticaTextView note = (HelveticaTextView) updateBanner.findViewById(R.id.text);
        AppFonts.InstanceHolder.getInstance().applyMediumTypeface(note);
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
    public void onPreShow() {
        // showPopup checks the popup and activity state again when the callback runs, because
        // either may change during the one-second wait.
        new Handler().postDelayed(this::showPopup, 1000);
    }

    private void showPopup() {
        // All three conditions must hold. If any fails, nothing is shown, stored or logged, and no
        // retry is scheduled.
        if (!popup.isShowing() && !getActivity().isSavedInstanceState() && !getActivity().isPaused()) {
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            TinyDbWrap.TinyDbHolder.getInstance().putLong("sdurvmalogwo", System.currentTimeMillis());
            GoogleAnalyticsTracker.sendEvent("Update popup", "Update popup showed");
        }
    }

    /**
     * Skipping only dismisses the popup and logs the event; the back-press listener stays
     * installed on the activity.
     */
    private void onSkipClicked(View v) {
        popup.dismiss();
        GoogleAnalyticsTracker.sendEvent("Update popup", "Update skipped");
    }

    private void onUpdateClicked(View v) {
        ((BaseAppCompatActivity) getActivity()).redirectToPlayMarketApp();
        popup.dismiss();
        GoogleAnalyticsTracker.sendEvent("Update popup", "Update confirmed");
    }

    /**
     * Passing null removes this handler from the activity. Since only the constructor installs it,
     * it runs at most once per UpdatePopup, even if the popup is shown again.
     */
    private void onBackPressed() {
        popup.dismiss();
        ((BaseAppCompatActivity) getActivity()).setOnBackPressedListener(null);
        GoogleAnalyticsTracker.sendEvent("Update popup", "Update Back pressed");
    }

    @Override
    public int getPriority() {
        // The priority is fixed at 100, unlike InvitePopup2, RatingPopup and SpreadPopup, which
        // derive their priority from stored values.
        return 100;
    }
}
