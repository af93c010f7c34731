/*
 * Offers to share the app through a text share chooser. The chooser is launched from an inner
 * ActivityPopupWindow built from the spread layout, whose first child gets a rounded-corner bitmap
 * background. onPreShow checks the store-open count, the daysSince value of the stored start time
 * and a stored show counter. If all pass, it posts showPopup two seconds later and increments the
 * counter at once. Display and activity calls are forwarded to the inner window, and the skip,
 * share and back-press handlers log an analytics event and then dismiss.
 */
package com.cysavik.ui.view.popup;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

public final class SpreadPopup<T extends ActivityHost> extends ActivityPopupWindow<T> {

    private ActivityPopupWindow<T> popup;

    public SpreadPopup(T activity) {
        super(activity);
        LinearLayout layout =
                (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_spread_popup, null);
        popup = create(layout, getActivity());
        popup.setContentView(layout);
        popup.setOnDismissListener(SpreadPopup::noop);
        layout.findViewById(R.id.close_btn).setOnClickListener(this::onSkipClicked);
        ((TextView) layout.findViewById(R.id.spreadBtn)).setOnClickListener(this::onSpreadClicked);
        // The decoded background bitmap goes through makeRoundedCorners before it is wrapped. The
        // result is set on child 0 of the layout rather than on the layout itself, so the layout
        // needs at least one child.
        BitmapDrawable drawable =
                new BitmapDrawable(
                        getActivity().getResources(),
                        AppUtils.makeRoundedCorners(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.virality_spread_background))
                );
        AppUtils.setViewBackground(layout.getChildAt(0), drawable);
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

    /**
     * For example, a daysSince value of 5 gives a priority of 3. The priority reaches 0 on day 2,
     * the same threshold that onPreShow checks.
     */
    public static int getSpreadDelay() {
        return AppUtils.daysSince(TinyDbWrap.TinyDbHolder.getInstance().getOrInitTime()) - 2;
    }

    @Override
    public int getPriority() {
        return getSpreadDelay();
    }

    @Override
    public void onPreShow() {
        // The counter under "jkhgkjhfglksfjldfg984e" defaults to 0 and must be at most 0. Once it
        // is incremented below, the show is never scheduled again.
        if (TinyDbWrap.TinyDbHolder.getInstance().getSpreadStoreOpenCount() >= 0
                && AppUtils.daysSince(TinyDbWrap.TinyDbHolder.getInstance().getOrInitTime()) >= 2
                && TinyDbWrap.TinyDbHolder.getInstance().getInt("jkhgkjhfglksfjldfg984e", 0) <= 0) {
            new Handler().postDelayed(this::showPopup, 2000);
            // The counter is incremented when the show is scheduled, not when it happens. A show
            // that showPopup skips still uses up the single allowed attempt.
            TinyDbWrap.TinyDbHolder
                    .getInstance()
                    .putInt("jkhgkjhfglksfjldfg984e", TinyDbWrap.TinyDbHolder.getInstance().getInt("jkhgkjhfglksfjldfg984e", 0) + 1);
        }
    }

    private void showPopup() {
        // The show is skipped if the popup is already up or the activity reports saved instance
        // state, since either can change during the two-second wait.
        if (!popup.isShowing() && !getActivity().isSavedInstanceState()) {
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    private void onSkipClicked(View v) {
        GoogleAnalyticsTracker.sendEvent("Spread the word", "Spread the word", "Skip");
        popup.dismiss();
    }

    private void onSpreadClicked(View v) {
        GoogleAnalyticsTracker.sendEvent("Spread the word", "Spread the word", "Yes");
        MainActivity activity = (MainActivity) getActivity();
        // An ACTION_SEND intent of type text/plain carries the subject and body strings.
        // createChooser wraps it under a third string as title, so the user picks the target app
        // each time.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.virality_spread_5));
        share.putExtra(android.content.Intent.EXTRA_TEXT, activity.getResources().getString(R.string.virality_spread_6));
        activity.startActivity(Intent.createChooser(share, activity.getResources().getString(R.string.virality_spread_7)));
        popup.dismiss();
    }

    @Override
    public boolean handleBackPress(boolean logDismiss) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            if (logDismiss) GoogleAnalyticsTracker.sendEvent("Spread the word", "Spread the word", "Skip");
            return true;
        } else {
            return false;
        }
    }

    private static void noop() {
    }
}
