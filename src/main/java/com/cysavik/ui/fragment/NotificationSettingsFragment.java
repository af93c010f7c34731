/*
 * Builds the notification settings screen: five switches and two sound choosers, all loaded from
 * the TinyDbWrap store. onCreateView reads each stored value into its view before attaching
 * listeners. The switch and row listeners in this package then write changes back and share this
 * fragment's dialog field. Choosing a sound runs a storage permission check, then a list dialog,
 * then either a reset to the app default or the system ringtone picker, whose answer arrives in
 * onActivityResult. For chat sounds on Android O and later, the notification channel is rebuilt so
 * the new sound is used.
 */
package com.cysavik.ui.fragment;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.di.NotificationModule;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import java.lang.ref.WeakReference;

public class NotificationSettingsFragment extends Fragment {
    /**
     * Weak reference to the host settings activity, set in onCreateView. The back button and the
     * sound row guards read it through AppUtils.getActivityFromRef.
     */
    protected WeakReference<MainSettingsActivity> activityRef;
    Context context;
    SwitchCompat notificationSwitch;
    SwitchCompat liveTypingSwitch;
    SwitchCompat soundsSwitch;
    SwitchCompat vibroSwitch;
    SwitchCompat callNotificationSwitch;
    private TextView chatSoundValue;
    private TextView callMelodyValue;
    /**
     * Time in ms of the last accepted tap on either sound row, zero until the first tap. Both rows
     * share it, so a tap on one blocks the other for 500 ms.
     */
    private long lastClickTime;

    /**
     * The single dialog tracked for this screen. The switch listeners assign it and null it on
     * dismiss, the sound dialogs also assign it, and every guard passes it to
     * GuardedAlertDialog.canShowDialog.
     */
    AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment supplies no view here, so the layout is inflated below when this is
        // null.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        final MainSettingsActivity activity = (MainSettingsActivity) getActivity();
        activityRef = new WeakReference<MainSettingsActivity>(activity);
        context = getContext();

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.notifications_fragment, container, false);
        }

        View backButton = fragmentView.findViewById(R.id.back);
        backButton.setOnClickListener(new BackClickListener(this));
        TextView title = (TextView) fragmentView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.notification_text_update));


        notificationSwitch = (SwitchCompat) fragmentView.findViewById(R.id.notification_switch);
        // Each switch gets its stored value before its listener is attached, so loading state
        // fires no listener, opens no confirm dialog and logs nothing. Missing keys default to
        // true, so every switch starts on when nothing is stored.
        notificationSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("uuytresa", true));
        notificationSwitch.setOnCheckedChangeListener(new PushSwitchListener(this));

        View notification = fragmentView.findViewById(R.id.notification);
        // A row tap flips the switch through NotificationRowClickListener and ends up in
        // PushSwitchListener.
        notification.setOnClickListener(new NotificationRowClickListener(this));

        liveTypingSwitch = (SwitchCompat) fragmentView.findViewById(R.id.live_typing_switch);
        liveTypingSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("adsg563erfb67891df", true));
        // liveTypingSwitch uses the only listener here that stores both states with no
        // confirmation.
        liveTypingSwitch.setOnCheckedChangeListener(new SpecialSwitchListener(this));

        View liveTyping = fragmentView.findViewById(R.id.live_typing);
        liveTyping.setOnClickListener(new SpecialRowClickListener(this));

        chatSoundValue = (TextView) fragmentView.findViewById(R.id.notifications_sounds_notifications_value);
        // A tap on the chat sound row goes through the debounce and the permission check in
        // onChatSoundsClicked.
        fragmentView.findViewById(R.id.notifications_sounds_notifications).setOnClickListener(v -> onChatSoundsClicked(v));


        soundsSwitch = (SwitchCompat) fragmentView.findViewById(R.id.settings_sounds_switch);
        soundsSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("poiyttrgjdf", true));
        soundsSwitch.setOnCheckedChangeListener(new SoundsSwitchListener(this));

        View sounds = fragmentView.findViewById(R.id.settings_sounds);
        sounds.setOnClickListener(new SoundsRowClickListener(this));


        callNotificationSwitch = (SwitchCompat) fragmentView.findViewById(R.id.call_notification_switch);
        callNotificationSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("werqreqrewrt", true));
        // As with the push switch, turning this off stores nothing until the confirm dialog in
        // CallSwitchListener is answered.
        callNotificationSwitch.setOnCheckedChangeListener(new CallSwitchListener(this));

        View callNotification = fragmentView.findViewById(R.id.call_notification);
        callNotification.setOnClickListener(new CallRowClickListener(this));

        callMelodyValue = (TextView) fragmentView.findViewById(R.id.notifications_calls_melody_value);
        fragmentView.findViewById(R.id.notifications_calls_melody).setOnClickListener(view -> onCallMelodyClicked(view));

        vibroSwitch = (SwitchCompat) fragmentView.findViewById(R.id.settings_vibro_switch);
        vibroSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdklmdfbpoiawed", true));
        vibroSwitch.setOnCheckedChangeListener(new VibroSwitchListener(this));

        View vibro = fragmentView.findViewById(R.id.settings_vibro);
        vibro.setOnClickListener(new VibroRowClickListener(this));


        // The value labels show the stored sound titles, falling back to the app's default sound
        // names when nothing has been stored.
        chatSoundValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("jowfjeiojiewofjoifewj7", getString(R.string.cysavik_chat_sound)));
        callMelodyValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("r28yr89y23497y8t-9y46-0iy8", getString(R.string.cysavik_call_sound)));

        return fragmentView;
    }

    /**
     * Handles a tap on the chat sound row. After the debounce, it checks storage permission with
     * request code 105. If the check returns false, the stored chat URI is removed and the label
     * is reset to the default, and any later answer arrives in onRequestPermissionsResult. If it
     * returns true, the chooser opens.
     */
    private void onChatSoundsClicked(View v) {
        // Ignore repeated taps within 500 ms
        if ((lastClickTime != 0 && (System.currentTimeMillis() - lastClickTime <= 500))) return;
        // Only accepted taps update the time. For taps at 10000, 10400 and 10501 ms, the second is
        // 400 ms later and is ignored, so the time stays 10000; the third is 501 ms later and is
        // accepted.
        lastClickTime = System.currentTimeMillis();
        if (!checkStoragePermission(105)) {
            // Removing the URI key and storing the default title leaves the chat sound on the
            // default while permission is missing.
            TinyDbWrap.TinyDbHolder.getInstance().remove("nljiljpoiphui8932r0u09ser5");
            TinyDbWrap.TinyDbHolder.getInstance().putString("jowfjeiojiewofjoifewj7", getResources().getString(R.string.cysavik_chat_sound));
            chatSoundValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("jowfjeiojiewofjoifewj7", ""));
        } else {
            // The chooser is skipped when canShowDialog reports true for the activity and the
            // current dialog.
            if (GuardedAlertDialog.canShowDialog(AppUtils.getActivityFromRef(activityRef), dialog)) {
                return;
            }
            showChatSoundDialog();
        }
    }

    /**
     * Same flow as onChatSoundsClicked, but for the call melody: it uses request code 106, the
     * call URI and title keys, and showCallMelodyDialog. It shares lastClickTime, so taps on the
     * two rows are debounced together.
     */
    private void onCallMelodyClicked(View v) {
        // Ignore repeated taps within 500 ms
        if ((lastClickTime != 0 && (System.currentTimeMillis() - lastClickTime <= 500))) return;
        lastClickTime = System.currentTimeMillis();
        if (!checkStoragePermission(106)) {
            TinyDbWrap.TinyDbHolder.getInstance().remove("irepowipi39i4t05iytiu4923u6");
            TinyDbWrap.TinyDbHolder.getInstance().putString("r28yr89y23497y8t-9y46-0iy8", getResources().getString(R.string.cysavik_call_sound));
            callMelodyValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("r28yr89y23497y8t-9y46-0iy8", ""));
        } else {
            if (GuardedAlertDialog.canShowDialog(AppUtils.getActivityFromRef(activityRef), dialog)) {
                return;
            }
            showCallMelodyDialog();
        }
    }

    /**
     * Receives the system ringtone picker's answer. Request code 100 comes from the chat chooser
     * and 200 from the call chooser, and only RESULT_OK is acted on, so a cancelled picker leaves
     * the stored values as they were. A picked URI is saved as a string with the ringtone title as
     * the label; a null URI stores the marker badUri and the default title instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 100) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
            // On Android O and later, the chat channel is rebuilt with the picked URI and the
            // ringtone's audio attributes before the stored values change.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                applyChatChannelSound(uri, ringtone.getAudioAttributes(), getActivity());
            }
            if (uri != null) {
                TinyDbWrap.TinyDbHolder.getInstance().putString("nljiljpoiphui8932r0u09ser5", uri.toString());
                // The stored title is what this label and later onCreateView show, and the stored
                // URI is what the picker preselects next time.
                TinyDbWrap.TinyDbHolder.getInstance().putString("jowfjeiojiewofjoifewj7", ringtone.getTitle(getContext()));
                GoogleAnalyticsTracker.sendEvent("Notification settings",
                        "Chat ringtone type chosen",
                        "Default sounds");
            } else {
                TinyDbWrap.TinyDbHolder.getInstance().putString("nljiljpoiphui8932r0u09ser5", "badUri");
                TinyDbWrap.TinyDbHolder.getInstance().putString("jowfjeiojiewofjoifewj7", getResources().getString(R.string.cysavik_chat_sound));
                GoogleAnalyticsTracker.sendEvent("Notification settings",
                        "Chat ringtone type chosen",
                        "Custom ringtone was lost");
            }

            chatSoundValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("jowfjeiojiewofjoifewj7", ""));
        }
        // The call branch writes its URI and title under the call keys and rebuilds no channel.
        if (resultCode == RESULT_OK && requestCode == 200) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
            if (uri != null) {
                TinyDbWrap.TinyDbHolder.getInstance().putString("irepowipi39i4t05iytiu4923u6", uri.toString());
                TinyDbWrap.TinyDbHolder.getInstance().putString("r28yr89y23497y8t-9y46-0iy8", ringtone.getTitle(getContext()));
                GoogleAnalyticsTracker.sendEvent("Notification settings",
                        "Chat ringtone type chosen",
                        "Default sounds");
            } else {
                TinyDbWrap.TinyDbHolder.getInstance().putString("irepowipi39i4t05iytiu4923u6", "badUri");
                TinyDbWrap.TinyDbHolder.getInstance().putString("r28yr89y23497y8t-9y46-0iy8", getResources().getString(R.string.cysavik_call_sound));
                GoogleAnalyticsTracker.sendEvent("Notification settings",
                        "Chat ringtone type chosen",
                        "Custom ringtone was lost");
            }

            callMelodyValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("r28yr89y23497y8t-9y46-0iy8", ""));
        }
    }

    /**
     * Returns the result of the host activity's checkAndRequestPermissions for
     * READ_EXTERNAL_STORAGE with the given request code. True sends callers on to the chooser, and
     * false sends them to a reset to the default sound. Callers pass 105 or 106, the codes
     * onRequestPermissionsResult handles, so a later answer from the user reaches the matching
     * chooser.
     */
    private boolean checkStoragePermission(int reqCode) {
        BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        boolean permissionGranted = activity.checkAndRequestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE},
                reqCode);
        if (permissionGranted) {
            if (reqCode == 1)
                showChatSoundDialog();
            if (reqCode == 2)
                showCallMelodyDialog();
            return true;
        }
        return false;
    }

    /**
     * Completes a storage permission request made by a sound row. A grant for 105 or 106 opens the
     * matching chooser. A denial or an empty result array resets that sound to the default, as the
     * row click did.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 105) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showChatSoundDialog();
            } else {
                TinyDbWrap.TinyDbHolder.getInstance().remove("nljiljpoiphui8932r0u09ser5");
                TinyDbWrap.TinyDbHolder.getInstance().putString("jowfjeiojiewofjoifewj7", getResources().getString(R.string.cysavik_chat_sound));
                chatSoundValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("jowfjeiojiewofjoifewj7", ""));
            }
        }
        if (requestCode == 106) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCallMelodyDialog();
            } else {
                TinyDbWrap.TinyDbHolder.getInstance().remove("irepowipi39i4t05iytiu4923u6");
                TinyDbWrap.TinyDbHolder.getInstance().putString("r28yr89y23497y8t-9y46-0iy8", getResources().getString(R.string.cysavik_call_sound));
                callMelodyValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("r28yr89y23497y8t-9y46-0iy8", ""));
            }
        }
    }

    /**
     * Shows the chat sound list from the chat_notification_value array and passes the chosen index
     * to onChatSoundChosen. The new dialog replaces whatever the shared dialog field held.
     */
    private void showChatSoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.startJustifyTheme);
        builder.setTitle(R.string.sounds_notifications);
        builder.setItems(R.array.chat_notification_value, (dialog, which) -> onChatSoundChosen(dialog, which));
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Acts on the list index: 0 resets to the app's own sound, 1 opens the system notification
     * sound picker, and 2 only closes the dialog. These indices must match the order of the
     * chat_notification_value array; any other index does nothing.
     */
    private void onChatSoundChosen(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // Removing the URI key lets the default take over, and the label is re-read from
                // the store so it shows exactly what was saved.
                TinyDbWrap.TinyDbHolder.getInstance().remove("nljiljpoiphui8932r0u09ser5");
                TinyDbWrap.TinyDbHolder.getInstance().putString("jowfjeiojiewofjoifewj7", getResources().getString(R.string.cysavik_chat_sound));
                chatSoundValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("jowfjeiojiewofjoifewj7", ""));

                final Context activity = getActivity();
                // For the default, the channel sound is an android.resource URI built from this
                // app's package name and a fixed resource id.
                Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131690316");
                // Channels exist only from Android O, so older devices just keep the stored
                // values. The attributes mark the sound as sonification with notification-ringtone
                // usage.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    applyChatChannelSound(uri, new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .build(),
                            activity);
                }
                GoogleAnalyticsTracker.sendEvent("Notification settings",
                        "Chat ringtone type chosen",
                        "Cysavik sound");
                break;
            case 1:
                // The picker lists notification sounds, hides the silent option and preselects the
                // stored URI. Its answer returns to onActivityResult with request code 100.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.sounds_notifications));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(TinyDbWrap.TinyDbHolder.getInstance().getString("nljiljpoiphui8932r0u09ser5", "")));
                startActivityForResult(intent, 100);
                break;
            case 2:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Same as showChatSoundDialog, but for calls: it uses the call_notification_value array and
     * onCallMelodyChosen.
     */
    private void showCallMelodyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.startJustifyTheme);
        builder.setTitle(R.string.calls_melody);
        builder.setItems(R.array.call_notification_value, (dialog, which) -> onCallMelodyChosen(dialog, which));
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Mirrors onChatSoundChosen for calls. Index 0 removes the stored call URI and shows the
     * default title without rebuilding any channel. Index 1 opens the picker for phone ringtones,
     * which answers with request code 200. Index 2 closes the dialog.
     */
    private void onCallMelodyChosen(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                TinyDbWrap.TinyDbHolder.getInstance().remove("irepowipi39i4t05iytiu4923u6");
                TinyDbWrap.TinyDbHolder.getInstance().putString("r28yr89y23497y8t-9y46-0iy8", getResources().getString(R.string.cysavik_call_sound));
                callMelodyValue.setText(TinyDbWrap.TinyDbHolder.getInstance().getString("r28yr89y23497y8t-9y46-0iy8", ""));
                GoogleAnalyticsTracker.sendEvent("Notification settings",
                        "Chat ringtone type chosen",
                        "Cysavik sound");
                break;
            case 1:
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.call_notifications));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(TinyDbWrap.TinyDbHolder.getInstance().getString("irepowipi39i4t05iytiu4923u6", "")));
                startActivityForResult(intent, 200);
                break;
            case 2:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Recreates the chat notification channel with the given sound
    private static void applyChatChannelSound(Uri uri, AudioAttributes attributes, Context context) {
        // Notification channels exist only from Android O. Both callers also check this, and on
        // older versions this method returns without doing anything.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel's sound cannot be changed once the channel exists. So the current chat channel
        // is deleted and a new one is created under the next id from NotificationModule, because
        // reusing a deleted id would restore the old channel's settings.
        nMgr.deleteNotificationChannel(NotificationModule.getChannelId());
        String id = NotificationModule.nextChannelId();
        // Each rebuild sets importance, lights, vibration, lockscreen visibility and the chats
        // group again, because a new channel starts from defaults.
        NotificationChannel channel = new NotificationChannel(id, "Chats notifications", NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(0xFFFF0000);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setGroup("group_id_chats");
        channel.setSound(uri, attributes);
        // Pattern in ms: wait 0, vibrate 150, pause 100, vibrate 300.
        channel.setVibrationPattern(new long[]{0, 150, 100, 300});
        nMgr.createNotificationChannel(channel);
    }
}
