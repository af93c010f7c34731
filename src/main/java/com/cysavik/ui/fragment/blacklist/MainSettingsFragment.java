/*
 * Settings screen that shows switches and rows for the signed-in user, with each switch's starting
 * state read from stored preferences or from the current user. Most rows are debounced clicks that
 * either flip their switch, which runs that switch's change handler, or open MainSettingsActivity
 * (or ChatActivity for the tutorial) with a numeric "required_action" extra and request code 300.
 * The chat-request, profile-visit and global-search handlers send the change to the server through
 * ApiService and, on error, put the switch back without firing it again. The do-not-disturb row
 * stores a mute end time and shows it, the blacklist row shows a count of cached blacklisted users
 * that is refreshed from EventBus user-change events, and the log-out row asks for confirmation
 * first.
 */
package com.cysavik.ui.fragment.blacklist;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.database2.UserDao;
import com.cysavik.events.Event;
import com.cysavik.events.UserChangeEventType;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.BadgeUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.tutor.TutorHandler;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class MainSettingsFragment extends Fragment {
	private static final String TAG = "b";

	private SwitchCompat suggestSwitch;
	private SwitchCompat mainSuggestSwitch;
	private SwitchCompat profileSwitch;
	private SwitchCompat globalSearchSwitch;
	private TextView notDisturbText;
	private TextView userPhoneText;
	private TextView blacklistCountText;
    private SwitchCompat saveMediaSwitch;
	/**
	 * Timestamp of the last accepted click, shared by every debounced row, so a click on any of
	 * them within 500 ms of an accepted click on another is dropped too; 0 means no click yet.
	 */
	private long lastClickTime;
    private View suggestLayout;
	/**
	 * Holds whichever dialog is showing, the mute menu or the log-out prompt; each dismiss
	 * listener sets it back to null.
	 */
	private AlertDialog dialog;
    /**
     * Set while a blacklist screen launch is in flight and cleared 1000 ms later on the main
     * handler, so repeated taps open only one screen.
     */
    private volatile boolean blacklistRequestPending = false;

	View throwErrorButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guarded because onCreate can run again for a retained instance; the fragment is
		// unregistered only in onDestroy.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		GoogleAnalyticsTracker.sendEvent("Global settings", "Show");
		GoogleAnalyticsTracker.sendScreenView("Global settings");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_settings, container, false);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		throwErrorButton = rootView.findViewById(R.id.throw_error);
		throwErrorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				throw new CustomRuntimeException("я ошибка");
			}
		});

		rootView.findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same 500 ms debounce as the other rows: with lastClickTime at 10 000, a click at
				// 10 400 returns early, and one at 10 600 is accepted and becomes the new
				// lastClickTime.
				if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
					return;
				} else {
					lastClickTime = System.currentTimeMillis();
				}
				final Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
				intent.putExtra("required_action", 5);

				startActivityForResult(intent, 300);
			}
		});

        //Save media switch
        saveMediaSwitch = (SwitchCompat) rootView.findViewById(R.id.settings_save_media_switch);
        // The preference defaults to true when nothing has been stored. The state is set before
        // the listener is attached so that loading it writes nothing back.
        saveMediaSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("iddqdiddqdiddqd", true));
        saveMediaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store the new state as given, so the stored flag always matches
                // the switch after a change.
                if(!isChecked) {
                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("iddqdiddqdiddqd", false);
                } else {
                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("iddqdiddqdiddqd", true);
                }
            }
        });

        // Tapping the row flips the switch, and the switch's own listener then saves the value.
        rootView.findViewById(R.id.settings_save_media).setOnClickListener(view -> toggleSaveMedia(view));

		//Main Suggest switch
		mainSuggestSwitch = (SwitchCompat) rootView.findViewById(R.id.main_suggest_option_switch);
		// Kept in a local because it also decides whether the chat-request row starts enabled.
		boolean isEnabled = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("sd8f7s9087df987sdf9816", true);
		mainSuggestSwitch.setChecked(isEnabled);

		// Attached after setChecked, so the stored state shown at start-up does not post an event
		// or log an analytics event.
		mainSuggestSwitch.setOnCheckedChangeListener((compoundButton, isCheckedNew) -> onSuggestionsChanged(compoundButton, isCheckedNew));

		rootView.findViewById(R.id.main_suggest_option_layout).setOnClickListener(view -> onMainSuggestClick(view));

		//Chat requests switch
		suggestSwitch = (SwitchCompat) rootView.findViewById(R.id.suggest_option_switch);
		// With no current user the chat-request switch keeps its layout default.
		if (CurrentUser.getCurrentUser() != null) {
			suggestSwitch.setChecked(CurrentUser.getCurrentUser().getSuggestion());
		}
		// The listener is attached after the initial state is set, so opening the screen does not
		// send a server request.
		suggestSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onChatRequestsChanged(compoundButton, isChecked));

        suggestLayout = rootView.findViewById(R.id.suggest_option_layout);
        // With main suggestions off, the chat-request row and switch start greyed out and
        // disabled.
        updateSuggestEnabled(isEnabled);

		suggestLayout.setOnClickListener(view -> onSuggestLayoutClick(view));

		//Profile visits switch
		profileSwitch = (SwitchCompat) rootView.findViewById(R.id.profile_option_switch);
		profileSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("sdfuihijoksaddsvsosdf47", true));
		profileSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onProfileVisitsChanged(compoundButton, isChecked));

		rootView.findViewById(R.id.profile_incentive_option).setOnClickListener(view -> onProfileIncentiveClick(view));

		//Global search switch
		globalSearchSwitch = (SwitchCompat) rootView.findViewById(R.id.global_search_option_switch);
		globalSearchSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("khigiugvkhbjnlsdf51", true));
		globalSearchSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onGlobalSearchChanged(compoundButton, isChecked));

		rootView.findViewById(R.id.global_option_layout).setOnClickListener(view -> onGlobalOptionClick(view));

		rootView.findViewById(R.id.profile_access_option).setOnClickListener(view -> onProfileAccessClick(view));

		rootView.findViewById(R.id.settings_data_usage).setOnClickListener(view -> onDataUsageClick(view));

		rootView.findViewById(R.id.information).setOnClickListener(view -> onInformationClick(view));

		rootView.findViewById(R.id.blacklist).setOnClickListener(view -> onBlacklistClick(view));

		rootView.findViewById(R.id.tutorial).setOnClickListener(view -> onTutorialClick(view));

		rootView.findViewById(R.id.not_disturb).setOnClickListener(view -> onNotDisturbClick(view));

		notDisturbText = (TextView) rootView.findViewById(R.id.not_disturb_value);
		updateNotDisturbText();

		userPhoneText = (TextView) rootView.findViewById(R.id.user_phone_text);
		final User currentUser = CurrentUser.getCurrentUser();
		// With no signed-in user the view is returned early, so the phone text, the blacklist
		// count and the log-out and contact handlers are never set up.
		if (currentUser == null) {
			return rootView;
		}
		userPhoneText.setText(currentUser.getUsername());

		blacklistCountText = (TextView) rootView.findViewById(R.id.blacklist_value);
		AppFonts.InstanceHolder.getInstance().applyRegularTypeface(blacklistCountText);
		updateBlacklistCount();

		rootView.findViewById(R.id.log_out).setOnClickListener(view -> onLogOutClick(view));

		rootView.findViewById(R.id.contact_developers).setOnClickListener(view -> onContactDevelopersClick(view));

		return rootView;
	}

    private void toggleSaveMedia(View view) {
        saveMediaSwitch.setChecked(!saveMediaSwitch.isChecked());
    }

    private void onSuggestionsChanged(CompoundButton buttonView, boolean isChecked) {
		// The choice is saved, announced on the EventBus as a BooleanEvent, and then applied to
		// the dependent chat-request row.
		TinyDbWrap.TinyDbHolder.getInstance().putBoolean("sd8f7s9087df987sdf9816", isChecked);
		EventBus.getDefault().post(new Event.BooleanEvent(isChecked));

		updateSuggestEnabled(isChecked);

		// Turning suggestions off also forces chat requests off. That fires
		// onChatRequestsChanged(false) and sends its server call, while turning suggestions back
		// on leaves chat requests as they are.
		if (!isChecked) {
			suggestSwitch.setChecked(false);
		}

		GoogleAnalyticsTracker.sendEvent("Global settings", "Suggestions switch", isChecked ? "On" : "Off");
	}

	private void onMainSuggestClick(View view) {
		if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		mainSuggestSwitch.setChecked(!mainSuggestSwitch.isChecked());
	}

	/**
	 * Static, so it can be passed as a method reference to revertSwitch and reattached after a
	 * failed request.
	 */
	private static void onChatRequestsChanged(CompoundButton buttonView, boolean isChecked) {
		new StringBuilder("set ").append(!isChecked);
		// The result is discarded. If the request fails the switch is set back and the user is
		// told. Nothing is stored locally.
		ApiService.getInstance().subscribeOnIo(ApiService.getInstance().changeSuggestionAsync(isChecked), MainSettingsFragment::ignoreUser,
				error -> revertSwitch(buttonView, isChecked, MainSettingsFragment::onChatRequestsChanged));

		GoogleAnalyticsTracker.sendEvent("Global settings", "Get chat requests switch", isChecked ? "On" : "Off");
	}

	private void onSuggestLayoutClick(View view) {
        if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }

        // Flipping the switch here goes through onChatRequestsChanged, so each accepted tap sends
        // a server request.
        suggestSwitch.setChecked(!suggestSwitch.isChecked());
	}

	private static void onProfileVisitsChanged(CompoundButton buttonView, boolean isChecked) {
		// The preference is written only after the server call succeeds. On failure the switch
		// is set back to the old state, which the stored value still holds, and the user is told.
		ApiService.getInstance().subscribeOnIo(ApiService.getInstance().changeVisitsNotifyAsync(isChecked), user -> {
			saveProfileVisitsPref(isChecked, user);
		}, error -> revertSwitch(buttonView, isChecked, MainSettingsFragment::onProfileVisitsChanged));
		GoogleAnalyticsTracker.sendEvent("Global settings", "Personal profile visits", isChecked ? "On" : "Off");
	}

	/**
	 * The user returned by the server is not used; only the requested state is stored.
	 */
	private static void saveProfileVisitsPref(boolean isChecked, User user) throws Exception {
		TinyDbWrap.TinyDbHolder.getInstance().putBoolean("sdfuihijoksaddsvsosdf47", isChecked);
	}

	private void onProfileIncentiveClick(View view) {
		if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		profileSwitch.setChecked(!profileSwitch.isChecked());
	}

	private void onGlobalOptionClick(View view) {
		if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		globalSearchSwitch.setChecked(!globalSearchSwitch.isChecked());
	}

	private static void onGlobalSearchChanged(CompoundButton buttonView, boolean isChecked) {
		// Same rule as profile visits: saved only on server success. On failure the switch is set back.
		ApiService.getInstance().subscribeOnIo(ApiService.getInstance().changeGlobalSearchAsync(isChecked), user -> {
			saveGlobalSearchPref(isChecked, user);
		}, error -> revertSwitch(buttonView, isChecked, MainSettingsFragment::onGlobalSearchChanged));
		GoogleAnalyticsTracker.sendEvent("Global search", "Global search", isChecked ? "On" : "Off");
	}

	private static void saveGlobalSearchPref(boolean isChecked, User user) throws Exception {
		TinyDbWrap.TinyDbHolder.getInstance().putBoolean("khigiugvkhbjnlsdf51", isChecked);
	}

	private void onProfileAccessClick(View view) {
		if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		final Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
		intent.putExtra("required_action", 7);

		startActivityForResult(intent, 300);
	}

	private void onDataUsageClick(View view) {
		if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		final Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
		intent.putExtra("required_action", 3);

		startActivityForResult(intent, 300);
	}

	private void onInformationClick(View view) {
		if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}
		GoogleAnalyticsTracker.sendEvent("Global settings", "Info");

		final Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
		intent.putExtra("required_action", 1);

		startActivityForResult(intent, 300);
	}

	private void onBlacklistClick(View view) {
		GoogleAnalyticsTracker.sendEvent("Global settings", "Blacklist");
		// Reads the count already on screen instead of querying the cache again, so a zero count
		// shows a toast and opens nothing.
		if (blacklistCountText.getText().toString().equals("0")) {
			MessageHelper.showStringToast(R.string.stub_text_3, 1);
		} else {
            if(blacklistRequestPending) return;
            blacklistRequestPending = true;
            // The 1000 ms window starts before the launch, so a second tap arriving before the new
            // screen covers this one is ignored.
            CysavikApp.getInstance().mainHandler.postDelayed(() -> resetBlacklistRequest(), 1000);

            final Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
            intent.putExtra("required_action", 0);
            startActivityForResult(intent, 300);
        }
	}

    private void resetBlacklistRequest() {
        blacklistRequestPending = false;
    }

    private void onTutorialClick(View view) {
		// When no valid tutor chat is cached, a toast asking the user to log in again is shown and
		// nothing is stored.
		Chat tutorChat = Chat.getTutorChatFromCacheWithValidation();
		if (tutorChat != null) {
			GoogleAnalyticsTracker.sendEvent("Global settings", "Tutorial switch");

			// The analytics event is sent before this check, so a click dropped here has still
			// been counted.
			if (lastClickTime != 0 && ((System.currentTimeMillis() - lastClickTime) <= 500)) {
				return;
			}
			lastClickTime = System.currentTimeMillis();

			//если есть текущий экран и это не WELCOME_1, то "start-menu", иначе "start"
			if (!TinyDbWrap.TinyDbHolder.getInstance().getTutorScreen().equals("") && !TinyDbWrap.TinyDbHolder.getInstance().getTutorScreen().equals(TutorHandler.Screen.WELCOME_1.toString())) {
				TinyDbWrap.TinyDbHolder.getInstance().setTutorStartMode("start-menu");
				TinyDbWrap.TinyDbHolder.getInstance().setTutorStep("");
			} else {
				TinyDbWrap.TinyDbHolder.getInstance().setTutorStartMode("start");
				TinyDbWrap.TinyDbHolder.getInstance().setTutorStep("");
			}

			// The chat id goes under the "rtjkdjhsfh" key, and action 6 goes with it.
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("rtjkdjhsfh", tutorChat.getId());
			intent.putExtra("required_action", 6);
			startActivityForResult(intent, 300);
		} else {
			Toast.makeText(getContext(), "Bot chat is unavailable. Try relogin.", Toast.LENGTH_LONG).show();
		}
	}

	private void onNotDisturbClick(View view) {
		// Read once, before the dialog is built, to choose between the mute menu and the cancel
		// menu.
		final long cancellationTime = TinyDbWrap.TinyDbHolder.getInstance().getNotificationsMutedUntil();

		if (GuardedAlertDialog.canShowDialog((ActivityHost) getActivity(), dialog)) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.startJustifyTheme);
		builder.setTitle(R.string.not_disturb);

		// A stored end time already in the past, such as -1, counts as not muted and gets the
		// mute-duration list; otherwise only the cancel list is offered.
		if (cancellationTime < Calendar.getInstance().getTimeInMillis()) {
			builder.setItems(R.array.not_disturb_general_settings_array, (dialog, item) -> {
				onMuteChoice(dialog, item);
			});
		} else {
			builder.setItems(R.array.not_disturb_array_cancel, (dialog, item) -> {
				onUnmuteChoice(dialog, item);
			});
		}

		dialog = builder.create();
		// Clearing the field on dismiss lets the next tap build a new dialog.
		dialog.setOnDismissListener(dialog -> {
			onNotDisturbDismissed(dialog);
		});
		dialog.show();
	}

	private void onMuteChoice(DialogInterface dialog, int which) {
		switch (which) {
			case 0 : {
				// Stores now plus a duration in milliseconds: 60 * 60000 = 3 600 000 (one hour), 8
				// * 60 * 60000 = 28 800 000, and 7 * 24 * 60 * 60000 = 604 800 000 for a week.
				// Each product fits in an int and is then added to the long time.
				TinyDbWrap.TinyDbHolder.getInstance().putLong("mmmhgffda", Calendar.getInstance().getTimeInMillis() + 60 * 60000);
				GoogleAnalyticsTracker.sendEvent("Global settings", "Mute", "Hour");
			} break;
			case 1 : {
				TinyDbWrap.TinyDbHolder.getInstance().putLong("mmmhgffda", Calendar.getInstance().getTimeInMillis() + 8 * 60 * 60000);
				GoogleAnalyticsTracker.sendEvent("Global settings", "Mute", "8 Hours");
			} break;
			case 2 : {
				TinyDbWrap.TinyDbHolder.getInstance().putLong("mmmhgffda", Calendar.getInstance().getTimeInMillis() + 7 * 24 * 60 * 60000);
				GoogleAnalyticsTracker.sendEvent("Global settings", "Mute", "Week");
			} break;
			case 3 : {
				// Only this item dismisses the dialog itself; the other items rely on the list
				// dialog closing when an item is clicked. The label is refreshed in every case.
				dialog.dismiss();
			} break;
		}

		updateNotDisturbText();
	}

	private void onUnmuteChoice(DialogInterface dialog, int which) {
		switch (which) {
			case 0 : {
				// -1 marks notifications as not muted; any value earlier than the current time is
				// treated the same way when the label is refreshed.
				TinyDbWrap.TinyDbHolder.getInstance().putLong("mmmhgffda", -1L);
				GoogleAnalyticsTracker.sendEvent("Global settings", "Unmute");
			} break;
		}

		updateNotDisturbText();
	}

	private void onNotDisturbDismissed(DialogInterface dialog) {
		this.dialog = null;
	}

	private void onLogOutClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.startJustifyTheme).setTitle(R.string.log_out_confirm_title)
				.setMessage(getString(R.string.log_out_confirm_message)).setPositiveButton(
						getString(android.R.string.yes),
						(dialog, which) -> logOut(dialog, which)
				).setNegativeButton(getString(android.R.string.no),
						(dialog, which) -> cancelDialog(dialog, which)
		);
		dialog = builder.create();
		dialog.setOnDismissListener(dialog -> onLogOutDialogDismissed(dialog));
		dialog.show();
		// The message view is looked up after show(), once the dialog's content views exist. The
		// null check covers a dialog without a message view.
		final TextView message = (TextView) dialog.findViewById(android.R.id.message);
		if (message != null) {
			message.setTextSize(16);
		}
	}

	private static void logOut(DialogInterface dialog, int which) {
		// The launcher badge is reset to 0 before the logout runs.
		BadgeUtils.updateBadge(CysavikApp.getInstance(), 0);
		CysavikApp.logoutUser();
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private void onLogOutDialogDismissed(DialogInterface dialog) {
		this.dialog = null;
	}

	private void onContactDevelopersClick(View view) {
		AppUtils.sendEmailChooser(getActivity(), String.valueOf(CurrentUser.getCurrentUserId()), R.string.developers_mail_subject,
				R.string.developers_mail_body
		);
		getActivity();
	}

	private void updateSuggestEnabled(boolean isChecked) {
		// Greys out the row and disables the switch together, so neither a row tap nor a direct
		// toggle can change chat requests while main suggestions are off.
		AppUtils.setEnabledWithAlpha(suggestLayout, isChecked);
		suggestSwitch.setEnabled(isChecked);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// When the navigation activity is not in the foreground, an empty animation with zero
		// duration is returned, so the fragment transition shows no animation.
		if (!NavigationActivity.isForeground) {
			Animation disable = new Animation() {
			};
			disable.setDuration(0);
			return disable;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	private void updateBlacklistCount() {
		// Counts users in the local cache whose Blacklisted flag is true. The long count is cast
		// to int before being shown.
		final int blacklistCount = (int) CacheDatabase2.getCallbacks()
				.getUserDao().queryBuilder()
				.where(UserDao.Properties.Blacklisted.eq(true)).count();
		blacklistCountText.setText(String.valueOf(blacklistCount));
	}

	/**
	 * greenrobot EventBus delivers this on the main thread. Only events that include a blacklist
	 * change cause a recount; other user changes are ignored.
	 */
	public void onEventMainThread(Event.UserChangeEvent event) {
		if (event.contains(UserChangeEventType.ON_BLACKLISTED_CHANGED)) {
			updateBlacklistCount();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}

	/**
	 * Success callback for the chat-request call, which keeps nothing from the returned user.
	 */
	private static void ignoreUser(User user) throws Exception {
	}

	private static void revertSwitch(CompoundButton buttonView, boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
		// Posted to the view's message queue so the switch is changed on the UI thread, whichever
		// thread reported the error.
		buttonView.post(() -> {
			// The listener is detached while the switch is put back, so restoring the old state
			// does not send a second request. The same handler is then attached again.
			buttonView.setOnCheckedChangeListener(null);
			buttonView.setChecked(!isChecked);
			buttonView.setOnCheckedChangeListener(listener);
			Toast.makeText(buttonView.getContext(), "Could not change the setting. Check your connection.", Toast.LENGTH_SHORT).show();
		});
	}

	private void updateNotDisturbText() {
		final long cancellationTime = TinyDbWrap.TinyDbHolder.getInstance().getNotificationsMutedUntil();
		// An expired end time is reset to -1 and the default label is shown.
		if (cancellationTime < Calendar.getInstance().getTimeInMillis()) {
			TinyDbWrap.TinyDbHolder.getInstance().putLong("mmmhgffda", -1L);
			notDisturbText.setText(getResources().getString(R.string.do_not_disturb_default_value));
		} else {
			final String date = TimeFormatter.getInstance()
					.getDate(cancellationTime, notDisturbText.getContext().getResources().getConfiguration().locale);
			final String todaysDate = TimeFormatter.getInstance()
					.getDate(Calendar.getInstance().getTimeInMillis(), notDisturbText.getContext().getResources().getConfiguration().locale);

			final String unblockTimeStr;
			// If the mute ends on the current date, only the time is shown. For example, a mute
			// set at 09:00 for one hour shows its 10:00 end time, and a week-long mute shows the
			// end date.
			if (date.equals(todaysDate)) {
				unblockTimeStr = TimeFormatter.getInstance().getMessageTimeFormatThreadSafety(cancellationTime);
			} else {
				unblockTimeStr = date;
			}
			notDisturbText.setText(unblockTimeStr);
		}
	}
}
