/*
 * Asks the user for a star rating in an inner ActivityPopupWindow built from the rating layout,
 * and forwards display and activity calls to it. onPreShow shows it one second later when
 * CysavikApp.shouldShowRating() is true and the stored int under "hgdsjhvbrosu" is still 0. A
 * five-star submission stores 5 under that key, which blocks later shows. Every dismissal resets
 * the counter under "kjhkajhkdakrndj" to 0, and getPriority is derived from that same counter.
 */
package com.cysavik.ui.view.popup;

import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.util.GoogleAnalyticsTracker;

public final class RatingPopup<T extends ActivityHost> extends ActivityPopupWindow<T> {

    private ActivityPopupWindow<T> popup;

    public RatingPopup(T activity) {
        super(activity);
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_rating_popup, null);
        popup = create(layout, getActivity());
        popup.setContentView(layout);
        // Every dismissal, whether by submit, skip or back press, zeroes the counter read by
        // getRatingDelay, so the priority falls back to -8 once the popup closes.
        popup.setOnDismissListener(RatingPopup::resetCounter);
        // The lambda captures the RatingBar, so the rating is read when the button is clicked, not
        // when the popup is built.
        final RatingBar bar = (RatingBar) layout.findViewById(R.id.ratingBar);
        ((TextView) layout.findViewById(R.id.rateBtn)).setOnClickListener(v -> onRatingSubmitted(bar, v));
        layout.findViewById(R.id.close_btn).setOnClickListener(this::onSkipClicked);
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
    public int getPriority() {
        return getRatingDelay();
    }

    @Override
    public void onPreShow() {
        if (CysavikApp.shouldShowRating() && TinyDbWrap.TinyDbHolder.getInstance().getInt("hgdsjhvbrosu", 0) == 0) {
            if (popup != null && TinyDbWrap.TinyDbHolder.getInstance().getInt("hgdsjhvbrosu", 0) == 0) {
                new Handler().postDelayed(this::showPopup, 1000);
            }
        }
    }

    private void showPopup() {
        // These checks run inside the delayed callback because the activity's state can change
        // during the one-second wait. The isShowing test keeps a second posted callback from
        // showing the popup twice.
        if (getActivity().isSavedInstanceState()) return;
        if (!popup.isShowing()) {
            try {
                popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                GoogleAnalyticsTracker.sendEvent("Rate", "Show feedback");
            } catch (WindowManager.BadTokenException e) {
                CysavikApp.reportRuntimeError(e);
            }
        }
    }

    private void onRatingSubmitted(RatingBar bar, View v) {
        // Zero stars shows a toast and returns before logging or dismissing, so the popup stays
        // open. One to four stars opens MainSettingsActivity with required_action 4 and request
        // code 300. Five stars calls redirectToPlayMarketApp and stores 5.
        if (bar.getRating() == 0) {
            MessageHelper.showStringToast(R.string.feedback_rating_is_empty, Toast.LENGTH_LONG);
            return;
        } else if (bar.getRating() < 5) {
            // The host must be a MainActivity for the rating branches to proceed past this cast.
            MainActivity activity = (MainActivity) getActivity();
            GoogleAnalyticsTracker.sendEvent("Rate", "Show feedback");
            Intent intent = new Intent(activity.getActivity(), MainSettingsActivity.class);
            intent.putExtra("required_action", 4);
            activity.startActivityForResult(intent, 300);
        } else {
            ((MainActivity) getActivity()).redirectToPlayMarketApp();
            TinyDbWrap.TinyDbHolder.getInstance().putInt("hgdsjhvbrosu", 5);
        }
        GoogleAnalyticsTracker.sendEvent("Rate", "Send feedback", null, (long) bar.getRating());
        popup.dismiss();
    }

    private void onSkipClicked(View v) {
        GoogleAnalyticsTracker.sendEvent("Rate", "Skip");
        popup.dismiss();
    }

    @Override
    public boolean handleBackPress(boolean logDismiss) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            if (logDismiss) GoogleAnalyticsTracker.sendEvent("Rate", "Skip");
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example, a stored counter of 12 gives a priority of 4, while an absent key reads as 0
     * and gives -8.
     */
    public static int getRatingDelay() {
        return TinyDbWrap.TinyDbHolder.getInstance().getInt("kjhkajhkdakrndj", 0) - 8;
    }

    private static void resetCounter() {
        TinyDbWrap.TinyDbHolder.getInstance().putInt("kjhkajhkdakrndj", 0);
    }
}
