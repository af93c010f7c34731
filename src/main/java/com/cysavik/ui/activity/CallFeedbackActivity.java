/*
 * Collects feedback after an audio or video call and reports it. start() packs the call type and
 * direction enum ordinals into extras, and onCreate turns them into callType, callDirection and
 * the matching feedback fragment. The public index lists hold the chosen options, which
 * logFeedbackAnalytics sends to analytics before routing. If the last option was picked it shows
 * the compose fragment; otherwise it calls finishWithEvent, which closes the screen and posts a
 * CallStartedEvent half a second later on the app's main handler. A CallStartedEvent that arrives
 * while the screen is open is kept in pendingEvent and posted again after onDestroy.
 */
package com.cysavik.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.fragment.callfeedback.CallFeedbackComposeFragment;
import com.cysavik.ui.fragment.callfeedback.CallFeedbackFragment;
import com.cysavik.ui.fragment.callfeedback.VideoCallFeedbackFragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.dalromex.consts.Consts;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CallFeedbackActivity extends LifecycleActivity {
    /**
     * Each key is shared by the launch extras, the saved state and the feedback fragment's
     * arguments.
     */
    private static final String EXTRA_CALL_TYPE = "adfadgadgazv";
    private static final String EXTRA_CALL_DIRECTION = "d1eadfq7uj";

    /**
     * Holds 0 (audio) or 2 (video) after onCreate. Any other launch value leaves it at 0.
     */
    public int callType;
    /**
     * A value of 1 selects the "Outgoing" analytics actions; any other value reports "Incoming".
     */
    public int callDirection;

    /**
     * The last event received while the screen was open. While it is null, onDestroy posts
     * nothing.
     */
    public Event.CallStartedEvent pendingEvent;

    /**
     * Each entry is an index into the call_feedback_audio array. An index past its end throws
     * inside logFeedbackAnalytics and stops the remaining events.
     */
    public ArrayList<Integer> audioFeedbackIndices = new ArrayList<>();
    /**
     * Same rule as the audio list, checked against the call_feedback_video array.
     */
    public ArrayList<Integer> videoFeedbackIndices = new ArrayList<>();

    /**
     * Nothing starts while the caller reports saved state. The enums travel as ordinals, so
     * onCreate's cases 0 and 2 for type and 0 and 1 for direction depend on the declaration order
     * of those enums.
     */
    public static void start(BaseAppCompatActivity activity,
                             Consts.ConferenceType callType,
                             Consts.CallDirectionType callDirectionType
    ) {
        if (activity.isSavedInstanceState()) {
            return;
        }

        final Intent intent =
                new Intent(activity, CallFeedbackActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_CALL_TYPE, callType.ordinal());
        bundle.putInt(EXTRA_CALL_DIRECTION, callDirectionType.ordinal());
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, 300);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutInflater().inflate(R.layout.activity_new_call, null));

        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle bundle = intent.getExtras();
            // Missing extras default to 0, which takes the audio branch.
            final int requestedCallType = bundle != null ? bundle.getInt(EXTRA_CALL_TYPE, 0) : 0;

            switch (requestedCallType) {
                case 0: {
                    // When the fragment manager restores fragments, adding one again would stack a
                    // duplicate, so only the field is set.
                    if (!mFragmentRestoreFromSavedInstanceState) {
                        final int CALL_TYPE_AUDIO = 0;
                        showFeedbackFragment(CALL_TYPE_AUDIO);
                    }
                    callType = 0;
                    break;
                }
                case 2: {
                    if (!mFragmentRestoreFromSavedInstanceState) {
                        // Unlike the audio fragment, the video fragment gets no arguments.
                        final VideoCallFeedbackFragment fragment
                                = new VideoCallFeedbackFragment();

                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.root_layout,
                                         fragment,
                                         VideoCallFeedbackFragment.class.getName())
                                .addToBackStack(VideoCallFeedbackFragment.class.getName())
                                .commit();
                    }
                    callType = 2;
                    break;
                }
            }

            // Direction is read from the intent on every create, including recreation.
            switch (bundle != null ? bundle.getInt(EXTRA_CALL_DIRECTION, 0) : 0) {
                case 0: {
                    callDirection = 0;
                    break;
                }
                case 1: {
                    callDirection = 1;
                    break;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys as the launch extras.
        outState.putInt(EXTRA_CALL_TYPE, callType);
        outState.putInt(EXTRA_CALL_DIRECTION, callDirection);

        super.onSaveInstanceState(outState);
    }

    /**
     * The type reaches the fragment under the same key the activity reads from its intent.
     */
    public final void showFeedbackFragment(final int callType) {
        final Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_CALL_TYPE, callType);
        final CallFeedbackFragment fragment =
                new CallFeedbackFragment();

        fragment.setArguments(bundle);

        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(CallFeedbackFragment.class.getName())
                .replace(R.id.root_layout,
                         fragment,
                         CallFeedbackFragment.class.getName())
                .setCustomAnimations(R.anim.pull_in_from_down_with_alpha,
                                     R.anim.push_out_to_down)
                .commit();
    }

    /**
     * Opened with an empty argument bundle when the last option of either list was chosen.
     */
    public final void showThanksFragment() {
        final Bundle bundle = new Bundle();
        final CallFeedbackComposeFragment fragment =
                new CallFeedbackComposeFragment();

        fragment.setArguments(bundle);

        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(CallFeedbackComposeFragment.class.getName())
                .replace(R.id.root_layout,
                         fragment,
                         CallFeedbackComposeFragment.class.getName())
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The base class handles back first. The back stack pops only when it declines.
        if (handleBackPressed()) return;

        popBackStack();
    }

    /**
     * Sends one event per chosen index, then routes. For example, take callDirection 1, audio
     * indices [0, 4] and a five-item audio array. Two "Audio Outgoing Received" events go out with
     * the English labels at positions 0 and 4. Because 4 is the last index, showThanksFragment
     * runs instead of finishing.
     */
    public final void logFeedbackAnalytics() {
        Configuration conf = getResources().getConfiguration();
        Locale savedLocale = conf.locale;
        try {
            // Analytics values are taken from the English resources
            Configuration tempConf = new Configuration(getResources().getConfiguration());
            tempConf.locale = new Locale("en");
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = getWindowManager();
            manager.getDefaultDisplay().getMetrics(metrics);
            // Built from a copied configuration with the "en" locale, so labels are English
            // whatever the device language and the activity's own configuration stays as it was.
            Resources resources = new Resources(getAssets(), metrics, tempConf);

            final String[] audioTypes = resources.getStringArray(R.array.call_feedback_audio);
            final String[] videoTypes = resources.getStringArray(R.array.call_feedback_video);

            if (audioFeedbackIndices.size() > 0) {
                for (int audioFeedbackIndice : audioFeedbackIndices) {
                    GoogleAnalyticsTracker.sendEvent("Call",
                                                callDirection == 1
                                                        ? "Audio Outgoing Received"
                                                        : "Audio Incoming Received",
                                                audioTypes[audioFeedbackIndice]);
                }
            }

            if (videoFeedbackIndices.size() > 0) {
                for (int videoFeedbackIndice : videoFeedbackIndices) {
                    GoogleAnalyticsTracker.sendEvent("Call",
                                                callDirection == 1
                                                        ? "Video Outgoing Received"
                                                        : "Video Incoming Received",
                                                videoTypes[videoFeedbackIndice]);
                }
            }
        } catch (final Exception e) {
            // A failure stops the remaining events but still lets the routing below run.
            CysavikApp.reportNonFatal(e);
        } finally {
            conf = new Configuration(getResources().getConfiguration());
            conf.locale = savedLocale;
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = getWindowManager();
            manager.getDefaultDisplay().getMetrics(metrics);
            new Resources(getAssets(), metrics, conf);
        }

        if (audioFeedbackIndices.size() > 0) {
            // Read in the current locale; only the array length matters here.
            final String[] audioTypes = CysavikApp.getInstance()
                                                  .getResources()
                                                  .getStringArray(R.array.call_feedback_audio);

            final List<String> audioTypesAsList = Arrays.asList(audioTypes);
            // Audio is checked first, and a match returns before the video list is looked at.
            if (audioFeedbackIndices.contains(audioTypesAsList.size() - 1)) {
                showThanksFragment();
                return;
            }
        }

        if (videoFeedbackIndices.size() > 0) {
            final String[] videoTypes = CysavikApp.getInstance()
                                                  .getResources()
                                                  .getStringArray(R.array.call_feedback_video);

            final List<String> videoTypesAsList = Arrays.asList(videoTypes);
            if (videoFeedbackIndices.contains(videoTypesAsList.size() - 1)) {
                showThanksFragment();
                return;
            }
        }

        finishWithEvent();
    }


    private void finishWithEvent() {
        finish();
        // A static method reference, so the delayed task holds no reference to this activity once
        // it has finished.
        Runnable runnable = CallFeedbackActivity::postFeedbackEvent;
        // The 500 ms delay counts from the finish() call above.
        CysavikApp.getInstance().mainHandler.postDelayed(runnable, 500);
    }

    private static void postFeedbackEvent() {
        EventBus.getDefault().post(new Event.CallStartedEvent());
    }

    public final void sendFeedback(final String message) {
        // The subject is fixed, and the screen closes right after handing the message off.
        AppUtils.sendFeedbackEmail(message, "Calls feedback Android", this);
        finishWithEvent();
    }

    @Override
    public void onEventMainThread(Event.CallStartedEvent event) {
        // Each new event replaces the previous one, so only the latest is posted again.
        this.pendingEvent = event;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingEvent != null) {
            // The instance method reference keeps this activity reachable until the task runs 500
            // ms later.
            Runnable runner = this::postPendingEvent;
            CysavikApp.getInstance().mainHandler.postDelayed(runner, 500);
        }
    }

    private void postPendingEvent() {
        EventBus.getDefault().post(pendingEvent);
    }
}
