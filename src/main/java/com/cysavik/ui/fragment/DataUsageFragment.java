/*
 * Presents a settings screen with three auto-download rows, for images, stickers and videos, each
 * showing its current choice and opening a pick-list dialog when tapped. Each row follows the same
 * path: a tap passes a 500 ms debounce, an AlertDialog is built from the auto_download_variants
 * array, and the chosen position is written as an int under that row's key in the TinyDbWrap
 * store, sent to the analytics tracker, and read back to refresh the row's label. The three rows
 * share one lastClickTime and one autoDownloadDialog field, so a tap on any row is debounced
 * against taps on the others, and the dismiss listeners clear the shared dialog field.
 */
package com.cysavik.ui.fragment;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import java.lang.ref.WeakReference;

public class DataUsageFragment extends Fragment {

    /**
     * Held weakly; click handlers resolve it through AppUtils.getActivityFromRef when they run,
     * rather than capturing the activity itself.
     */
    protected WeakReference<MainSettingsActivity> settingsActivityRef;

    /**
     * The dialog currently open, or null. It is set when any row builds its dialog and reset to
     * null by that dialog's dismiss listener, and it is passed to GuardedAlertDialog.canShowDialog
     * before a new one is built.
     */
    private AlertDialog autoDownloadDialog;

    private TextView imagesValueText;
    private TextView stickersValueText;
    private TextView videosValueText;

    /**
     * Time of the last accepted tap in epoch milliseconds, shared by all three rows; 0 means no
     * tap has been accepted yet, which lets the first tap through.
     */
    private long lastClickTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment supplies no view by default, so the layout is normally inflated below;
        // the null check keeps any view the superclass does return.
        View mRootView = super.onCreateView(inflater, container, savedInstanceState);
        // Assumes the host is a MainSettingsActivity; any other host fails this cast before the
        // orientation is locked to portrait.
        MainSettingsActivity settingsActivity = (MainSettingsActivity) getActivity();
        settingsActivityRef = new WeakReference<>(settingsActivity);
        settingsActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.data_usage_fragment, container, false);
        }

        // The activity is resolved at click time, and the pop is skipped if it can no longer be
        // reached.
        mRootView.findViewById(R.id.back).setOnClickListener(v -> {
            MainSettingsActivity activity = AppUtils.getActivityFromRef(settingsActivityRef);
            if (activity != null) {
                activity.popBackStack(DataUsageFragment.this);
            }
        });

        TextView title = (TextView) mRootView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.settings_data_usage));

        imagesValueText = (TextView) mRootView.findViewById(R.id.data_usage_images_value);
        mRootView.findViewById(R.id.data_usage_images).setOnClickListener(this::showImagesDialog);
        // Each label field must be assigned before its refresh call, because the refresh writes
        // straight into that TextView.
        refreshImagesValue();

        stickersValueText = (TextView) mRootView.findViewById(R.id.data_usage_stickers_value);
        mRootView.findViewById(R.id.data_usage_stickers).setOnClickListener(this::showStickersDialog);
        refreshStickersValue();

        videosValueText = (TextView) mRootView.findViewById(R.id.data_usage_videos_value);
        mRootView.findViewById(R.id.data_usage_videos).setOnClickListener(this::showVideosDialog);
        refreshVideosValue();
        return mRootView;
    }

    private void showImagesDialog(View view) {
        // Ignore repeated taps within 500 ms
        if (lastClickTime != 0 && System.currentTimeMillis() - lastClickTime <= 500) {
            return;
        }
        // Example: a tap accepted at t=1000 blocks taps on every row up to and including t=1500; a
        // tap at t=1501 is accepted and moves the mark to 1501.
        lastClickTime = System.currentTimeMillis();
        MainSettingsActivity mainSettingsActivity = AppUtils.getActivityFromRef(settingsActivityRef);
        // When canShowDialog returns true for this activity and the current dialog, the method
        // stops here and builds nothing, even though the debounce mark has already moved.
        if (GuardedAlertDialog.canShowDialog(mainSettingsActivity, autoDownloadDialog)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mainSettingsActivity, R.style.startJustifyTheme);
        builder.setTitle(com.cysavik.cnsn.R.string.images_auto_download);
        // List positions map straight to stored values: positions 0, 1 and 2 are saved as those
        // numbers, and position 3 only dismisses.
        builder.setItems(R.array.auto_download_variants, this::setImagesAutoDownload);

        autoDownloadDialog = builder.create();
        // Resets autoDownloadDialog to null however the dialog closes, whether by a pick, by
        // position 3 or by cancelling.
        autoDownloadDialog.setOnDismissListener(this::onImagesDialogDismissed);
        autoDownloadDialog.show();
    }

    /**
     * Saves the picked position under the images key and logs it. A position outside 0 to 3 stores
     * nothing. The label is refreshed in every case, so it matches whatever is now stored.
     */
    private void setImagesAutoDownload(DialogInterface dialog, int which) {
        switch (which) {
            case 0 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("d7a0s9d0a9s8d809", 0);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Images autodownload switched", "Never");
                break;
            }
            case 1 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("d7a0s9d0a9s8d809", 1);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Images autodownload switched", "Wi-Fi");
                break;
            }
            case 2 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("d7a0s9d0a9s8d809", 2);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Images autodownload switched", "Wi-Fi and cell");
                break;
            }
            case 3 : {
                dialog.dismiss();
            }
        }
        refreshImagesValue();
    }

    private void onImagesDialogDismissed(DialogInterface dialog) {
        autoDownloadDialog = null;
    }

    /**
     * Same flow as showImagesDialog, with the stickers title, pick handler and dismiss listener;
     * it shares the same debounce mark and dialog field.
     */
    private void showStickersDialog(View view) {
        // Ignore repeated taps within 500 ms
        if (lastClickTime != 0 && System.currentTimeMillis() - lastClickTime <= 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        MainSettingsActivity mainSettingsActivity = AppUtils.getActivityFromRef(settingsActivityRef);
        if (GuardedAlertDialog.canShowDialog(mainSettingsActivity, autoDownloadDialog)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mainSettingsActivity, R.style.startJustifyTheme);
        builder.setTitle(R.string.stickers_auto_download);
        builder.setItems(R.array.auto_download_variants, this::setStickersAutoDownload);

        autoDownloadDialog = builder.create();
        autoDownloadDialog.setOnDismissListener(this::onStickersDialogDismissed);
        autoDownloadDialog.show();
    }

    /**
     * Mirrors setImagesAutoDownload for the stickers key; the stored value is the list position
     * itself.
     */
    private void setStickersAutoDownload(DialogInterface dialog, int which) {
        switch (which) {
            case 0 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("sd0dadsa9sd09asd", 0);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Stickers autodownload switched", "Never");
                break;
            }
            case 1 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("sd0dadsa9sd09asd", 1);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Stickers autodownload switched", "Wi-Fi");
                break;
            }
            case 2 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("sd0dadsa9sd09asd", 2);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Stickers autodownload switched", "Wi-Fi and cell");
                break;
            }
            case 3 : {
                dialog.dismiss();
            }
        }
        refreshStickersValue();
    }

    private void onStickersDialogDismissed(DialogInterface dialog) {
        autoDownloadDialog = null;
    }

    /**
     * Same flow as showImagesDialog, with the videos title, pick handler and dismiss listener.
     */
    private void showVideosDialog(View view) {
        // Ignore repeated taps within 500 ms
        if (lastClickTime != 0 && System.currentTimeMillis() - lastClickTime <= 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        MainSettingsActivity mainSettingsActivity = AppUtils.getActivityFromRef(settingsActivityRef);
        if (GuardedAlertDialog.canShowDialog(mainSettingsActivity, autoDownloadDialog)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mainSettingsActivity, R.style.startJustifyTheme);
        builder.setTitle(R.string.videos_auto_download);
        builder.setItems(R.array.auto_download_variants, this::setVideosAutoDownload);

        autoDownloadDialog = builder.create();
        autoDownloadDialog.setOnDismissListener(this::onVideosDialogDismissed);
        autoDownloadDialog.show();
    }

    /**
     * Mirrors setImagesAutoDownload for the videos key, then refreshes the videos label.
     */
    private void setVideosAutoDownload(DialogInterface dialog, int which) {
        switch (which) {
            case 0 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("09asd0f98as0d9f8", 0);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Videos autodownload switched", "Never");
                break;
            }
            case 1 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("09asd0f98as0d9f8", 1);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Videos autodownload switched", "Wi-Fi");
                break;
            }
            case 2 : {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("09asd0f98as0d9f8", 2);
                GoogleAnalyticsTracker.sendEvent("Data usage", "Videos autodownload switched", "Wi-Fi and cell");
                break;
            }
            case 3 : {
                dialog.dismiss();
            }
        }
        refreshVideosValue();
    }

    private void onVideosDialogDismissed(DialogInterface dialog) {
        autoDownloadDialog = null;
    }

    /**
     * Reads the images setting, passing 1 as getInt's default. The value 0 shows never, 1 shows
     * Wi-Fi, and any other number, 2 included, shows Wi-Fi and cellular.
     */
    private void refreshImagesValue() {
        final int currentImagesAutoDownload = TinyDbWrap.TinyDbHolder.getInstance().getInt("d7a0s9d0a9s8d809", 1);
        switch (currentImagesAutoDownload) {
            case 0 : {
                imagesValueText.setText(R.string.never);
                break;
            }
            case 1 : {
                imagesValueText.setText(R.string.wi_fi);
                break;
            }
            default:
                imagesValueText.setText(R.string.wi_fi_and_cellular);
        }
    }

    /**
     * Same mapping, but stickers pass 2 as the default. When that default applies, the label reads
     * Wi-Fi and cellular, unlike the other two rows.
     */
    private void refreshStickersValue() {
        final int currentStickersAutoDownload = TinyDbWrap.TinyDbHolder.getInstance().getInt("sd0dadsa9sd09asd", 2);
        switch (currentStickersAutoDownload) {
            case 0 : {
                stickersValueText.setText(R.string.never);
                break;
            }
            case 1 : {
                stickersValueText.setText(R.string.wi_fi);
                break;
            }
            default:
                stickersValueText.setText(R.string.wi_fi_and_cellular);
        }
    }

    /**
     * Same mapping as images, with 1 as the default, so a fallback shows Wi-Fi.
     */
    private void refreshVideosValue() {
        final int currentVideosAutoDownload = TinyDbWrap.TinyDbHolder.getInstance().getInt("09asd0f98as0d9f8", 1);
        switch (currentVideosAutoDownload) {
            case 0 : {
                videosValueText.setText(R.string.never);
                break;
            }
            case 1 : {
                videosValueText.setText(R.string.wi_fi);
                break;
            }
            default:
                videosValueText.setText(R.string.wi_fi_and_cellular);
                break;
        }
    }
}
