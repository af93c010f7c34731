/*
 * Builds a portrait-only information screen with a back button, a title, link buttons that open a
 * page through AppUtils.openUrlInFragment and log an event, a sticker preview, and a build line.
 * Two of the link buttons get listeners but are then hidden. Each time the view is created, a
 * sticker is chosen at random from a fixed list, never at the index picked last by this fragment
 * instance.
 */
package com.cysavik.ui.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import java.util.Calendar;
import java.util.Random;

public class InformationFragment extends Fragment {

    /**
     * Index of the sticker shown last. Because it starts at 0, the first pick on a new instance is
     * never the first sticker.
     */
    private int lastStickerIndex = 0;
    /**
     * Must hold at least two entries, or the re-roll loop in onCreateView never ends.
     */
    private int[] stickerResIds = {
            R.raw.out_01_0000, R.raw.out_02_0000, R.raw.out_03_0000,
            R.raw.out_04_0000, R.raw.out_05_0000,
    };

    /**
     * Assigned in onCreateView and read by the back listener when clicked, so the host must be a
     * MainSettingsActivity.
     */
    MainSettingsActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.information_fragment, container, false);
        }

        mainActivity = (MainSettingsActivity) getActivity();

        mRootView.findViewById(R.id.back).setOnClickListener(v -> mainActivity.popBackStack(InformationFragment.this));

        TextView title = (TextView) mRootView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.information));

        final View vkLoginButton = mRootView.findViewById(R.id.vk_login_button);
        vkLoginButton.setOnClickListener(v -> {
            AppUtils.openUrlInFragment(InformationFragment.this, "https://vk.example/sampleapp");
            GoogleAnalyticsTracker.sendEvent("Info", "Open Link", "VK");
        });
        AppUtils.isAlwaysAllowed();
        // Hidden right after its listener is attached, so the handler cannot be reached while the
        // button stays gone.
        vkLoginButton.setVisibility(View.GONE);

        View facebook_button = mRootView.findViewById(R.id.facebook_button);
        facebook_button.setOnClickListener(v -> {
            AppUtils.openUrlInFragment(InformationFragment.this, getString(R.string.cysavik_facebook));
            GoogleAnalyticsTracker.sendEvent("Info", "Open Link", "Facebook");
        });
        AppUtils.isAlwaysAllowed();
        // Same pattern as the previous button: the listener is set, then the button is hidden.
        facebook_button.setVisibility(View.GONE);

        View instagram_button = mRootView.findViewById(R.id.instagram_button);
        instagram_button.setOnClickListener(v -> {
            AppUtils.openUrlInFragment(InformationFragment.this, "https://instagram.example/sampleapp/");
            GoogleAnalyticsTracker.sendEvent("Info", "Open Link", "Instagram");
        });

        mRootView.findViewById(R.id.privacy_policy).setOnClickListener(view -> {
            AppUtils.openUrlInFragment(InformationFragment.this, getString(R.string.privacy_policy_link));
            GoogleAnalyticsTracker.sendEvent("Info", "Policy");
        });

        // Pick a sticker different from the previously shown one
        Random rnd = new Random();
        int nextIndex;
        // Example with five stickers: if the last index was 2, every draw of 2 is rejected until
        // 0, 1, 3 or 4 comes up.
        do {
            nextIndex = rnd.nextInt(stickerResIds.length);
        } while (nextIndex == lastStickerIndex);
        lastStickerIndex = nextIndex;
        int stickerId = stickerResIds[lastStickerIndex];

        ((CustomImageView) mRootView.findViewById(R.id.sticker_preview)).setImageResource(stickerId);
        TextView buildNumberText = (TextView) mRootView.findViewById(R.id.build_info);
        // The build string is fixed in code, while the year is read from the device clock each
        // time the view is created.
        buildNumberText.setText(getString(R.string.build_info, "1.5.415", Calendar.getInstance().get(Calendar.YEAR)));
        return mRootView;
    }
}
