/*
 * Drives the settings screen of one chat inside ChatActivity: name, avatar, wallpaper, mute,
 * notifications, live typing, media, text export, clearing history, and leaving or blacklisting.
 * onCreate resolves the chat from the activity or the local database by the id argument, and
 * onCreateView wires each row to a handler. Most handlers open one confirmation dialog, tracked in
 * the dialog field and cleared by its dismiss listener, then write through ChatRepository, the
 * Chat model or TinyDbWrap preferences. EventBus events delivered on the main thread keep the
 * member count, avatar, name and add-users row in step with changes made elsewhere. Wallpaper
 * images come back through onActivityResult, a crop activity and setWallpaper; the header's
 * capture flow comes back through the ResultView callbacks.
 */
package com.cysavik.ui.fragment.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.blacklist.BlacklistLoader;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.model.ErrorCallback;
import com.cysavik.model.blacklist.BlacklistAddCallback;
import com.cysavik.model.blacklist.BlacklistRemoveCallback;
import com.cysavik.model.chat.ChatMuteStatus;
import com.cysavik.model.chat.messages.MessageLoader;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.CreateNewChatActivity;
import com.cysavik.ui.activity.ImageRectCropActivity;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.ui.adapter.chat.WallpaperAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.EditChatHeader;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CaptureMechanism;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.ChatMediaUtils;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements CaptureMechanism.ResultView so the header's avatar capture can tag the crop intent
 * with the chat id, report a finished photo, and ask whether this fragment is still attached.
 */
public class ChatOptionsFragment extends Fragment implements CaptureMechanism.ResultView {
    private final String simpleName = ChatOptionsFragment.class.getSimpleName();
    /**
     * Null only when neither the activity nor the database yields the chat. onCreate then pops the
     * fragment and onCreateView returns null, so every later handler assumes the chat is set.
     */
    @Nullable
    Chat chat;
    /**
     * Separators hidden in one loop by updateViewsForState for a tutor chat. Each id must exist in
     * fragment_chat_option, because the loop calls setVisibility on the findViewById result
     * without a null check.
     */
    private final int[] separatorIds = {
            R.id.add_users_separator, R.id.not_disturb_separator, R.id.users_separator, R.id.notification_separator, R.id.chat_options_export_chat_separator, R.id.clear_chat_separator, R.id.exit_separator, R.id.disable_livetyping_separator};
    private final int[] separatorIdsCopy = {
            R.id.add_users_separator, R.id.not_disturb_separator, R.id.users_separator, R.id.notification_separator, R.id.chat_options_export_chat_separator, R.id.clear_chat_separator, R.id.exit_separator, R.id.disable_livetyping_separator};
    private HelveticaEditText chatNameEditText;
    private ViewGroup exitView;
    private View exportChatView;
    private View clearChatView;
    private TextView exitText;
    private TextView titleView;
    private View backButton;
    private View wallpaperView;
    private SwitchCompat notificationSwitch;
    private View notificationView;
    private ViewGroup notDisturbView;
    private TextView notDisturbValue;
    private TextView memberCountView;
    private TextView userLeftChatHint;
    private View addUsersView;
    /**
     * Starts from a creation argument read in onCreate and is recomputed by onChatCleared. When
     * true, the export row is drawn disabled at quarter alpha.
     */
    private boolean noTextMessages = false;
    private View usersView;
    /**
     * The one list or confirmation dialog currently open. Each builder stores its dialog here,
     * each dismiss listener resets it to null, and GuardedAlertDialog.canShowDialog receives it
     * before any new dialog is built.
     */
    AlertDialog dialog;
    private View usersSeparator;
    private View openProfileView;
    private View openProfileSeparator;
    /**
     * File URI of the last camera capture target. It is written to the saved state and restored in
     * onCreate, so onActivityResult can fall back to it when the camera returns no data URI.
     */
    private Uri wallpaperUri;
    private long chatId;
    /**
     * Done button for a renamed group. The name TextWatcher enables it, and saveChatName handles
     * its click.
     */
    View selectedLayout;
    /**
     * Error callback, called when the chat avatar fails to update
     */
    private ErrorCallback avatarUpdateCallback;
    private ErrorCallback nameUpdateCallback;
    ChatActivity activity;
    /**
     * Key "chat_avatar_" plus the chat id. onPhotoReady and the avatar-updated event build the
     * same key for the image loader's disk cache, so all three must stay in step.
     */
    private String avatarCacheKey;
    /**
     * Taken from the arguments when present, otherwise false, and passed on unchanged when the
     * other user's profile is opened.
     */
    private boolean isFromSearch;
    private ChatMuteStatus chatMuteStatus;
    /**
     * Cached from the chat in onCreate. It decides whether the media row and most other rows are
     * hidden.
     */
    private boolean isTutorChat;
    SwitchCompat liveTypingSwitch;
    public EditChatHeader chatHeader;

    private User otherUser;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast means only a ChatActivity can host this fragment; any other host throws
        // ClassCastException here.
        activity = (ChatActivity) getActivity();

        boolean isSavedInstanceState = savedInstanceState != null;
        new StringBuilder("ChatOptionsFragment onCreate bundle is exist = ").append(isSavedInstanceState);
        chat = null;
        if (activity != null) {
            chat = activity.getCurrentChat();
        }
        // getArguments is used without a null check, so the fragment must always be created with
        // an arguments bundle.
        Bundle arguments = getArguments();
        if (arguments.containsKey("asderh4tuyko9dw3rfsdg8po")) {
            isFromSearch = arguments.getBoolean("asderh4tuyko9dw3rfsdg8po");
        }
        // The id of the chat whose settings are shown; getLong yields 0 when the key is absent.
        // Every preference key and cache key below is built from this value.
        chatId = arguments.getLong("rtjkdjhsfh");
        new StringBuilder("chat_id=").append(chatId);

        avatarCacheKey = "chat_avatar_" + chatId;
        // Fallback for when the activity holds no current chat: load the chat and its users from
        // the local database by id.
        if (chat == null) {
            chat = Chat.getChatWithUsers(chatId);
        }
        // With no chat there is nothing to show. The error is reported, a toast is shown, the
        // fragment is popped and setup stops, which leaves EventBus unregistered.
        if (chat == null) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("chat == null !!!"));
            MessageHelper.showStringToastDefault(R.string.something_wrong);
            activity.popBackStack(this);
            return;
        }
        noTextMessages = getArguments().getBoolean("sdfkdjfajosdfjoj", false);
        isTutorChat = chat.isTutorChat();
        // Only the pending camera target is restored; an empty or missing string leaves
        // wallpaperUri null.
        if (isSavedInstanceState) {
            /** Restore instance state  */
            String wallpaperString = savedInstanceState.getString("uweghjhjdhgjkji", "");
            if (!TextUtils.isEmpty(wallpaperString)) {
                wallpaperUri = Uri.parse(wallpaperString);
            }
        }

        // The isRegistered guard avoids registering twice, which greenrobot EventBus rejects with
        // an exception. onDestroy mirrors it with its own check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Analytics
        GoogleAnalyticsTracker.sendEvent("Chat settings", "Show");
        GoogleAnalyticsTracker.sendScreenView("Chat settings");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pairs with the failure path in onCreate: no chat means no view, while the pop that
        // onCreate requested is still pending.
        if (chat == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_chat_option, container, false);
        // Lets the user rotate this screen; onConfigurationChanged only records the new
        // orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        chatHeader = (EditChatHeader) rootView.findViewById(R.id.edit_chat_header);
        chatHeader.okButton.setVisibility(View.GONE);

        wallpaperView = rootView.findViewById(R.id.wallpaper);

        rootView.findViewById(R.id.all_media);
        rootView.findViewById(R.id.users_text);
        rootView.findViewById(R.id.add_users_text);
        backButton = rootView.findViewById(R.id.back);
        memberCountView = (TextView) rootView.findViewById(R.id.member_count);
        LinearLayout rl = (LinearLayout) rootView.findViewById(R.id.root);
        usersSeparator = rootView.findViewById(R.id.users_separator);
        usersView = rootView.findViewById(R.id.users);

        TextView chatNameText = (TextView) rootView.findViewById(R.id.notification_text);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(chatNameText);
        selectedLayout = rootView.findViewById(R.id.selected_layout);
        ((HelveticaTextView) rootView.findViewById(R.id.menu_item_accept_text)).setText(getString(R.string.video_trim_button_done_value));

        // Done starts disabled and the name watcher enables it. One-to-one chats hide it, since
        // their name field is disabled below.
        AppUtils.setEnabledWithAlpha(selectedLayout, false);
        selectedLayout.setOnClickListener(view -> saveChatName(view));
        if (!chat.isGroup()) {
            selectedLayout.setVisibility(View.GONE);
        }
        exportChatView = rootView.findViewById(R.id.chat_options_export_chat);
        // The export row is dimmed, not hidden, when the caller says the chat has no text
        // messages. onExportChatClicked still re-checks the database on click.
        AppUtils.setEnabledWithQuarterAlpha(exportChatView, !noTextMessages);
        exitView = (ViewGroup) rootView.findViewById(R.id.exit);
        // In a group the exit row gets the logout icon; in a one-to-one chat the same row is
        // reused for the blacklist toggle further down.
        if (chat.isGroup()) {
            ((CustomImageView) exitView.getChildAt(0)).setImageResource(R.drawable.settings_main_logout);
        }
        exitText = (TextView) rootView.findViewById(R.id.exit_text);
        titleView = (TextView) rootView.findViewById(com.cysavik.cnsn.R.id.title);
        notificationSwitch = (SwitchCompat) rootView.findViewById(R.id.notification_switch);
        notDisturbView = (ViewGroup) rootView.findViewById(R.id.not_disturb);
        notDisturbView.setOnClickListener(v -> onNotDisturbClicked(v));

        notDisturbValue = (TextView) rootView.findViewById(R.id.not_disturb_value);
        addUsersView = rootView.findViewById(R.id.add_users);
        // Depends on addUsersView being found first; non-admins lose the row, and admins see it
        // enabled unless the chat is a suggestion.
        updateAddUsersVisibility();

        clearChatView = rootView.findViewById(R.id.clear_chat);
        disableLiveTypingView = rootView.findViewById(R.id.disable_livetyping);
        liveTypingSwitch = (SwitchCompat) disableLiveTypingView.findViewById(R.id.livetyping_switch);

        // The switch starts from the per-chat flag kept by TinyDbWrap.
        liveTypingSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getFlagForId(chatId));
        // Tapping the row flips the switch, which fires the change listener below. Turning it off
        // therefore goes through the confirmation dialog, while turning it on is also saved right
        // here.
        disableLiveTypingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                boolean switchIsChecked = liveTypingSwitch.isChecked();
                liveTypingSwitch.setChecked(!switchIsChecked);
                if (!switchIsChecked) {
                    setLiveTyping(true);
                }
            }
        });

        // Turning live typing off needs confirmation; turning it on is saved at once. If the
        // fragment is detached or a dialog cannot be opened, the switch stays off without anything
        // being saved.
        liveTypingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if (AppUtils.isFragmentDetached(ChatOptionsFragment.this))
                        return;

                    if (GuardedAlertDialog.canShowDialog(activity, dialog))
                        return;

                    AlertDialog.Builder liveTypingDialogBuilder = new AlertDialog.Builder(activity, R.style.startJustifyTheme);

                    // Group chats show a different warning text; chat is checked for null because
                    // this listener outlives the view setup.
                    int message = R.string.livetyping_dialog;
                    if (chat != null && chat.isGroup()) {

                        message = R.string.livetyping_dialog_group_chat;
                    }

                    liveTypingDialogBuilder.setMessage(message).
                            setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int id) {
                                    // Cancel puts the switch back on. That fires this listener
                                    // again with isChecked true, which saves live typing as
                                    // enabled.
                                    liveTypingSwitch.setChecked(true);
                                    dialog.dismiss();
                                }
                            }).
                            setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int id) {
                                    setLiveTyping(false);
                                }
                            }).setCancelable(false);
                    dialog = liveTypingDialogBuilder.create();
                    dialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));

                    dialog.show();
                    // The message TextView is looked up only after show(), because the dialog's
                    // views exist only once it is shown; the null check covers layouts without
                    // that id.
                    TextView dialogText = (TextView) dialog.findViewById(android.R.id.message);
                    if (dialogText != null) {
                        dialogText.setTextSize(16);
                    }
                } else {
                    setLiveTyping(true);
                }
            }
            private void onDialogDismissed(DialogInterface dialog) {
                ChatOptionsFragment.this.dialog = null;
            }
        });
        openProfileView = rootView.findViewById(R.id.open_profile);
        openProfileSeparator = rootView.findViewById(R.id.open_profile_separator);
        notificationView = rootView.findViewById(R.id.notification);
        notificationView.setOnClickListener(v -> onNotificationRowClicked(v));

        rl.setOnClickListener(v -> onLayoutClicked(v));

        clearChatView.setOnClickListener(v -> onClearChatClicked(v));
        // Reads the per-chat mute state that updateNotDisturbText turns into the row label.
        chatMuteStatus = new ChatMuteStatus(chatId);
        // The media count is computed on the main thread while the view is built, and shown only
        // when the chat is not a tutor chat.
        int mediaCount = ChatMediaUtils.getMediaMessages(chatId).size();

        View mediafiles = rootView.findViewById(R.id.mediafiles);
        // Tutor chats hide the media row and its separator and never get a click handler.
        if (isTutorChat) {
            mediafiles.setVisibility(View.GONE);
            View mediafiles_separator = rootView.findViewById(R.id.mediafiles_separator);
            mediafiles_separator.setVisibility(View.GONE);
        } else {
            mediafiles.setOnClickListener(v -> onMediaClicked(v));
            TextView mediaCountTv = (TextView) rootView.findViewById(R.id.media_count);
            mediaCountTv.setText(String.valueOf(mediaCount));
        }


        if (exportChatView != null) {
            exportChatView.setOnClickListener(v -> onExportChatClicked(v));
        }

        // Keeps the keyboard hidden on entry and pans instead of resizing. onStop switches the
        // window back to resize mode.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // onCreateView runs on the main thread, so runOnUiThread runs setupHeader at once rather
        // than later.
        activity.runOnUiThread(() -> setupHeader());

        boolean isGroup = chat.isGroup();

        // Groups use the exit row to leave or delete the chat. One-to-one chats resolve the other
        // user and use the row as a blacklist toggle, with a label from the user's current
        // blacklist flag.
        if (isGroup) {
            exitView.setOnClickListener(v -> onExitClicked(v));
        } else {
            otherUser = chat.getOtherUserThrowNonFatalCrash();
            // Without the other user the view is returned half wired: the name, notification,
            // wallpaper and state setup below are skipped for this screen.
            if (otherUser == null) {
                CysavikApp.reportNonFatal(new CustomRuntimeException("mOtherUserForTwosomeChat == null"));
                return rootView;
            }
            updateBlacklistLabel(otherUser.getBlacklisted());
            exitView.setOnClickListener(v -> onBlacklistClicked(v));
        }

        View.OnClickListener listener;

        // Only one-to-one chats get a listener, which opens the other user's profile from both the
        // open-profile row and the avatar.
        if (isGroup) {
            listener = null;
        } else {
            listener = v -> onOpenProfileClicked(v);
            openProfileView.setVisibility(View.VISIBLE);
            openProfileView.setOnClickListener(listener);
            openProfileSeparator.setVisibility(View.VISIBLE);
        }

        // The avatar is loaded under the shared chat-avatar cache key, so an image captured later
        // through onPhotoReady replaces what is shown here.
        chatHeader.loadAvatarWithClick(activity, this, isGroup, listener, avatarCacheKey, 92, ImageOptions.DisplayOptions.getInstance().avatarOptions);
        refreshChatName();
        chatNameEditText = chatHeader.getChatNameEditText();
        // Only group names can be edited; updateViewsForState may disable the field again for a
        // chat the user has left.
        chatNameEditText.setEnabled(isGroup);
        // In a one-to-one chat the add row starts a new chat with more participants; in a group it
        // adds members to this chat, and the users row opens the secondary chat fragment.
        if (!isGroup) {
            usersView.setVisibility(View.GONE);
            addUsersView.setOnClickListener(v -> onAddParticipantsClicked(v));
            usersSeparator.setVisibility(View.GONE);
        } else {
            addUsersView.setOnClickListener(v -> onAddGroupMembersClicked(v));
            usersView.setOnClickListener(v -> onHeaderClicked(v));
        }

        // Notifications are kept per chat under the plain chat id string and default to on when
        // nothing is stored.
        notificationSwitch.setChecked(TinyDbWrap.TinyDbHolder.getInstance().getBoolean(Long.toString(chatId), true));
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked));

        refreshChatHeader();

        chatNameEditText.setOnEditorActionListener((v, actionId, event) -> onChatNameEditorAction(v, actionId, event));

        chatNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // Done is enabled only when the untrimmed text is longer than two characters and
                // differs from the current name. For example, "ab" stays disabled and "abc" is
                // enabled for a chat named "abcd".
                if (s.length() > 2 && !s.toString().equals(chat.getName())) {
                    AppUtils.setEnabledWithAlpha(selectedLayout, true);
                } else {
                    AppUtils.setEnabledWithAlpha(selectedLayout, false);
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });

        // The back key while editing restores the stored name, which discards the unsaved text.
        chatNameEditText.setOnKeyPreImeListener((keyCode, event) -> onChatNameKeyPreIme(keyCode, event));

        wallpaperView.setOnClickListener(v -> onWallpaperClicked(v));

        updateMemberCount();

        // An avatar failure rebinds the header from the chat so the old avatar returns, then shows
        // a toast. A name failure only shows a toast.
        avatarUpdateCallback = () -> onChatUpdateFailed();
        nameUpdateCallback = () -> showUpdateFailed();
        updateNotDisturbText();

        userLeftChatHint = (TextView) rootView.findViewById(R.id.user_left_chat_hint);
        // Must run after userLeftChatHint is found, since the left-chat branch makes it visible.
        updateViewsForState();

        // Hides live typing when the other participant is a channel.
        if (!chat.isGroup()) {
            User otherUserThrowNonFatalCrash = chat.getOtherUserThrowNonFatalCrash();
            if (otherUserThrowNonFatalCrash != null && otherUserThrowNonFatalCrash.getChannel()) {
                disableLiveTypingView.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * The Done-button path sends the text untrimmed, unlike the keyboard action. The fragment pops
     * at once, and the success and failure callbacks check the activity state themselves.
     */
    private void saveChatName(View view) {
        chatHeader.clearFocus();
        updateChatName(chatNameEditText.getText().toString(), chatNameEditText);
        activity.popBackStack(this);
    }

    private void onNotDisturbClicked(View view) {
        // Stored mute-until time in milliseconds, read with a default of -1. Any value earlier
        // than now, the default included, counts as not muted.
        long notifyTimeMillis = TinyDbWrap.TinyDbHolder.getInstance().getLong("mmmhgffda" + chatId, -1L);

        if (GuardedAlertDialog.canShowDialog(activity, dialog))
            return;

        AlertDialog.Builder notificationDialog = new AlertDialog.Builder(activity);
        // Not muted offers the list of durations; muted offers the cancel list, whose first item
        // unmutes.
        if (notifyTimeMillis < Calendar.getInstance().getTimeInMillis()) {
            notificationDialog.setItems(R.array.not_disturb_array, (dialog, which) -> onMuteDurationSelected(dialog, which));
        } else {
            notificationDialog.setItems(R.array.not_disturb_array_cancel, (dialog, which) -> unmuteChat(dialog, which));
        }
        dialog = notificationDialog.create();
        dialog.setOnDismissListener((dialog) -> onNotDisturbDialogDismissed(dialog));
        dialog.show();
    }

    /**
     * The mute confirmation is kept apart from the dialog field because it opens from inside the
     * duration list, and it has its own guard.
     */
    private AlertDialog muteDialog;

    /**
     * Maps the picked item to a mute end time: item 0 is now plus 3,600,000 ms (1 hour), item 1
     * plus 28,800,000 (8 hours), item 2 plus 604,800,000 (7 days), and item 3 plus 2,592,000,000
     * (30 days). Any other index leaves -1, which counts as not muted. The value is saved only if
     * the confirmation's positive button is pressed.
     */
    private void onMuteDurationSelected(DialogInterface dialog, int which) {
        if (GuardedAlertDialog.canShowDialog(activity, muteDialog))
            return;

        long muteUntil = -1;
        switch (which) {
            case 0:
                muteUntil = Calendar.getInstance().getTimeInMillis() + 3600000L;
                GoogleAnalyticsTracker.sendEvent("Chat settings", "Mute", "Hour");
                break;
            case 1:
                muteUntil = Calendar.getInstance().getTimeInMillis() + 28800000L;
                GoogleAnalyticsTracker.sendEvent("Chat settings", "Mute", "8 Hours");
                break;
            case 2:
                muteUntil = Calendar.getInstance().getTimeInMillis() + 604800000L;
                GoogleAnalyticsTracker.sendEvent("Chat settings", "Mute", "Week");
                break;
            case 3:
                muteUntil = Calendar.getInstance().getTimeInMillis() + 2592000000L;
                GoogleAnalyticsTracker.sendEvent("Chat settings", "Mute", "Month");
                break;
        }
        // Copied into an effectively final local so the lambda below can capture it.
        long muteUntilFinal = muteUntil;
        muteDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.context_menu_chats_mute)
                .setMessage(getString(R.string.clear_chat_confirm_message))
                .setPositiveButton(getString(android.R.string.ok), (dialog1, which1) -> muteChat(muteUntilFinal, dialog1, which1))
                .setNegativeButton(getString(android.R.string.cancel), (dialog1, which2) -> ignoreDialogChoice(dialog1, which2))
                .setOnCancelListener(dialog1 -> onMuteDialogCancelled(dialog1))
                .create();
        muteDialog.setOnDismissListener(dialog1 -> onMuteDialogDismissed(dialog1));
        muteDialog.show();
    }

    /**
     * Saves the end time through the repository and refreshes the row label from chatMuteStatus.
     */
    private void muteChat(long muteUntilFinal, DialogInterface dialog, int which) {
        ChatRepository.getInstance().saveDisturb(chat, muteUntilFinal);
        updateNotDisturbText();
    }

    private void onMuteDialogCancelled(DialogInterface dialog) {
        muteDialog = null;
    }

    private void onMuteDialogDismissed(DialogInterface dialog) {
        muteDialog = null;
    }

    /**
     * Only item 0 of the cancel list acts; it stores -1, which the check in onNotDisturbClicked
     * treats as not muted.
     */
    private void unmuteChat(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                ChatRepository.getInstance().saveDisturb(chat, -1L);
                updateNotDisturbText();
                GoogleAnalyticsTracker.sendEvent("Chat settings", "Unmute");
                break;
        }
    }

    private void onNotDisturbDialogDismissed(DialogInterface dialog) {
        ChatOptionsFragment.this.dialog = null;
    }

    /**
     * Asks for confirmation before clearing; the positive button hands the actual work to a
     * background pool.
     */
    private void onClearChatClicked(View view) {
        if (GuardedAlertDialog.canShowDialog(activity, dialog))
            return;

        dialog = new AlertDialog.Builder(activity, R.style.startJustifyTheme)
                .setTitle(R.string.clear_chat)
                .setMessage(getString(R.string.clear_chat_confirm_message))
                .setPositiveButton(getString(android.R.string.yes), (dialog, which) -> clearChatHistory(dialog, which))
                .setNegativeButton(getString(android.R.string.no), (dialog, which) -> cancelClearDialog(dialog, which))
                .create();
        dialog.setOnDismissListener((dialog) -> onClearDialogDismissed(dialog));
        dialog.show();
        TextView dialogText = (TextView) dialog.findViewById(android.R.id.message);
        if (dialogText != null) {
            dialogText.setTextSize(16);
        }
    }

    private void clearChatHistory(DialogInterface dialog, int which) {
        GoogleAnalyticsTracker.sendEvent("Chat settings", "Clear History pressed");
        new StringBuilder("ololo chat_id = ").append(chatId);
        // Debounce: a second confirmation within 1000 ms of the last accepted one is ignored. For
        // example, with lastClearTime at 10,000 a tap at 10,400 is dropped and one at 11,200 is
        // accepted.
        if (lastClearTime == 0 || System.currentTimeMillis() - (lastClearTime) > 1000) {
            lastClearTime = System.currentTimeMillis();
            CysavikApp.getInstance().executeOnCommonPool(() -> clearChatInBackground());
        }
    }

    /**
     * Wall-clock time of the last accepted clear, or 0 before the first one.
     */
    private long lastClearTime;

    private static void cancelClearDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }


    private void onClearDialogDismissed(DialogInterface dialog) {
        ChatOptionsFragment.this.dialog = null;
    }

    /**
     * Builds the leave or delete confirmation for group chats only; one-to-one chats route this
     * row to onBlacklistClicked.
     */
    private void onExitClicked(View view) {

        if (GuardedAlertDialog.canShowDialog(activity, dialog))
            return;

        int title;
        // A group the user is still in gets the exit title. A group the user has already left gets
        // the delete title.
        if (chat.isGroup() && !chat.isYouLeft()) {
            title = R.string.exit_from_chat;
        } else {
            title = R.string.delete_chat;
        }
        dialog = new AlertDialog.Builder(activity, R.style.startJustifyTheme)
                .setTitle(title)
                .setMessage(getString(R.string.clear_chat_confirm_message))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {

                        // When chooseNewAdmin reports that an admin must be picked first, the
                        // settings screen opens to pick one and leaving is deferred; its result
                        // arrives in onActivityResult, where result code 1009 calls leaveChat.
                        boolean mustChooseAdmin = chat.chooseNewAdmin();
                        String analyticsMsg = "Regular";
                        if (mustChooseAdmin) {

                            Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
                            intent.putExtra("required_action", 2);
                            Chat currentChat = activity.getCurrentChat();
                            if (currentChat != null) {
                                intent.putExtra("rtjkdjhsfh", currentChat.getId());
                            }
                            startActivityForResult(intent, 300);
                            analyticsMsg = "Admin";
                        } else {
                            leaveChat();
                        }
                        GoogleAnalyticsTracker.sendEvent("Chat settings", "User left group chat", analyticsMsg);
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.setOnDismissListener((dialog) -> onExitDialogDismissed(dialog));
        dialog.show();

        TextView dialogText = (TextView) dialog.findViewById(android.R.id.message);
        if (dialogText != null) {
            dialogText.setTextSize(16);
        }
    }

    private void onExitDialogDismissed(DialogInterface dialog) {
        ChatOptionsFragment.this.dialog = null;
    }

    /**
     * The dialog title and the action both come from the label currently on the exit row, not from
     * the user record.
     */
    private void onBlacklistClicked(View view) {
        if (AppUtils.isFragmentDetached(ChatOptionsFragment.this))
            return;
        if (GuardedAlertDialog.canShowDialog(activity, dialog))
            return;

        int title;
        // isBlacklisted is true while the row shows the R.string.blacklisted text, which
        // updateBlacklistLabel sets for a user who is not on the list.
        if (this.isBlacklisted()) {
            title = R.string.blacklisted;
        } else {
            title = R.string.unblacklisted;
        }
        dialog = new AlertDialog.Builder(activity, R.style.startJustifyTheme)
                .setTitle(title)
                .setMessage(getString(R.string.clear_chat_confirm_message))
                .setPositiveButton(getString(android.R.string.yes), (dialog, which) -> toggleBlacklist(dialog, which))
                .setNegativeButton(getString(android.R.string.no), (dialog, which) -> cancelBlacklistDialog(dialog, which))
                .create();
        dialog.setOnDismissListener((dialog) -> onBlacklistDialogDismissed(dialog));
        dialog.show();

        TextView dialogText = (TextView) dialog.findViewById(android.R.id.message);
        if (dialogText != null) {
            dialogText.setTextSize(16);
        }
    }

    /**
     * When the row reads as the blacklisted text the user is added, otherwise removed. Each
     * success relabels the row only if the fragment is attached and the activity has not saved its
     * state.
     */
    private void toggleBlacklist(DialogInterface dialog, int which) {
        if (AppUtils.isFragmentDetached(ChatOptionsFragment.this))
            return;
        if (this.isBlacklisted()) {
            BlacklistLoader.addToBlacklist(new BlacklistAddCallback() {
                @Override
                public final void onAddToBlacklistSuccess() {
                    if (AppUtils.isFragmentDetached(ChatOptionsFragment.this) || activity.isSavedInstanceState()) {
                        return;
                    }
                    updateBlacklistLabel(true);
                }
            }, this.otherUser);
        } else {
            BlacklistLoader.removeFromBlacklist(new BlacklistRemoveCallback() {
                @Override
                public final void onRemoveFromBlacklistSuccess() {
                    if (AppUtils.isFragmentDetached(ChatOptionsFragment.this) || activity.isSavedInstanceState()) {
                        return;
                    }
                    updateBlacklistLabel(false);
                }
            }, this.otherUser);
        }
    }

    @SuppressWarnings("RedundantCast")
    private static void cancelBlacklistDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onBlacklistDialogDismissed(DialogInterface dialog) {
        ChatOptionsFragment.this.dialog = null;
    }

    /**
     * Opens the profile of the other user in a one-to-one chat and forwards the search flag from
     * the arguments.
     */
    private void onOpenProfileClicked(View view) {
        User otherUserThrowNonFatalCrash = chat.getOtherUserThrowNonFatalCrash();
        activity.openUserProfileFromChatOption(otherUserThrowNonFatalCrash, false, isFromSearch);
    }

    /**
     * Removes current members from the user's followed contacts; the create-chat screen opens only
     * if at least one candidate is left, otherwise the tap does nothing.
     */
    private void onAddParticipantsClicked(View view) {
        List<User> followedContactsExceptMe = FollowedUserRepository.queryLocalFollowedUsers(false);
        // removeAll relies on User equality to match members against contacts.
        followedContactsExceptMe.removeAll(chat.getUserList());
        if (followedContactsExceptMe.size() != 0) {
            int state = 2;
            CreateNewChatActivity.start(activity, state, chat.getId(), CreateNewChatActivity.OpenFrom.CHAT_OPTIONS);
            GoogleAnalyticsTracker.sendEvent("Chat settings", "Added participants", "Private");
        }
    }

    private void onAddGroupMembersClicked(View view) {
        GoogleAnalyticsTracker.sendEvent("Chat settings", "Added participants", "Group");
        new StringBuilder("user id =  ").append(TinyDbWrap.TinyDbHolder.getInstance().getUserId());
        CreateNewChatActivity.start(activity, 1, chat.getId(), CreateNewChatActivity.OpenFrom.CHAT_OPTIONS);
    }

    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean(Long.toString(chatId), isChecked);
    }

    /**
     * Keyboard action on the name field. The trimmed name must be longer than two characters and
     * differ from the current name: "  ab  " trims to "ab" and is rejected with a toast and the
     * old name restored. An unchanged name just hides the keyboard.
     */
    private boolean onChatNameEditorAction(TextView v, int actionId, KeyEvent event) {

        final String chatName = chatHeader.getText().trim();
        // When the header does not treat this action and key as a submit, false lets the system
        // handle it.
        if (!chatHeader.handleKeyEvent(actionId, event)) {
            return false;
        }
        if (chatName.length() <= 2) {
            MessageHelper.showStringToast(R.string.chat_name_empty, Toast.LENGTH_LONG);
            refreshChatName();
            AppUtils.hideKeyboard(activity, chatHeader.getChatNameEditText());
            return false;
        }

        if ((chatName).equals(chat.getName())) {
            AppUtils.hideKeyboard(activity, chatHeader.getChatNameEditText());
            return false;
        }

        chatHeader.clearFocus();
        updateChatName(chatName, chatNameEditText);
        return true;
    }

    private void onChatNameKeyPreIme(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            refreshChatName();
        }
    }

    /**
     * Offers three wallpaper sources: item 0 adds the built-in gallery fragment, item 1 picks from
     * the device gallery, item 2 uses the camera. Items 1 and 2 share request code 105, so
     * onActivityResult treats them the same.
     */
    private void onWallpaperClicked(View view) {
        if (GuardedAlertDialog.canShowDialog(activity, dialog))
            return;

        AlertDialog.Builder wallpaperDialog = new AlertDialog.Builder(activity, R.style.startJustifyTheme);
        wallpaperDialog.setTitle(R.string.pick_avatar_captures)
                .setItems(R.array.captures_array_2, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any choice is ignored once the activity has saved its state, since a
                        // fragment transaction or activity start would no longer be allowed then.
                        if (activity.isSavedInstanceState()) {
                            return;
                        }
                        switch (which) {
                            case 0:
                                if (!activity.isSavedInstanceState()) {
                                    WallpaperGalleryFragment wallpaperFragment = new WallpaperGalleryFragment();
                                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                    transaction.add(R.id.root_layout, wallpaperFragment, wallpaperFragment.getClass().getName());
                                    transaction.addToBackStack(wallpaperFragment.getClass().getName());
                                    transaction.commit();
                                }
                                break;
                            case 1:
                                Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                choosePictureIntent.setType("image/*");
                                try {
                                    startActivityForResult(choosePictureIntent, 105);
                                } catch (ActivityNotFoundException e) {
                                    MessageHelper.showStringToast(R.string.no_appropriate_apps, Toast.LENGTH_LONG);
                                }
                                GoogleAnalyticsTracker.sendEvent("Chat settings", "Change wallpapers", "Gallery");
                                break;

                            case 2:
                                openCamera();
                                GoogleAnalyticsTracker.sendEvent("Chat settings", "Change wallpapers", "Camera");
                                break;
                        }
                    }
                });
        dialog = wallpaperDialog.create();
        dialog.setOnDismissListener((dialog) -> onWallpaperDialogDismissed(dialog));
        dialog.show();
    }

    private void onWallpaperDialogDismissed(DialogInterface dialog) {
        ChatOptionsFragment.this.dialog = null;
    }

    /**
     * Failure path of the avatar upload. The header is rebound from the unchanged chat so the
     * previous avatar comes back; nothing happens if the screen is gone.
     */
    private void onChatUpdateFailed() {
        if (AppUtils.isFragmentDetached(ChatOptionsFragment.this) || activity.isSavedInstanceState()) {
            return;
        }
        refreshChatHeader();
        MessageHelper.showStringToast(R.string.chat_update_failed, Toast.LENGTH_LONG);
    }

    /**
     * Failure path of a rename; only a toast is shown, and only while the screen is attached.
     */
    private void showUpdateFailed() {
        if (AppUtils.isFragmentDetached(ChatOptionsFragment.this) || activity.isSavedInstanceState()) {
            return;
        }
        MessageHelper.showStringToast(R.string.chat_update_failed, Toast.LENGTH_LONG);
    }

    private void refreshChatHeader() {
        chatHeader.bindChat(chat);
    }

    @Override
    public final void prepareCropIntent(Intent intent) {
        intent.putExtra("sdf7s7df68s76df8", chatId);
    }

    @Override
    public final void onPhotoReady() {
        // The capture lands in the image loader's disk cache under the chat avatar key. Its file
        // path is uploaded with a null name, so only the avatar changes. Failure goes to
        // avatarUpdateCallback, which rebinds the header.
        String cacheKey = "chat_avatar_" + chatId;
        chatHeader.setCustomChatAvatar(cacheKey);
        String path = ImageLoader.getInstance().getDiskCache().get(cacheKey).getPath();
        if (!TextUtils.isEmpty(path)) {
            chat.updateChat(() -> noOp(), avatarUpdateCallback, null, path);
        }
    }

    @Override
    public final boolean isAlive() {
        return !AppUtils.isFragmentDetached(ChatOptionsFragment.this);
    }

    /**
     * Handles chat changes posted through EventBus on the main thread; events with no chat or for
     * another chat are ignored.
     */
    public void onEventMainThread(Event.ChatChangeEvent event) {
        Chat changedChat = event.getChat();
        if (changedChat == null) {
            return;
        }
        if (!event.isForChat(chat)) {
            return;
        }

        // The branches are exclusive, so an event carrying several change types is handled only
        // for the first match in this order: members, then avatar, then name.
        if (event.containsAny(ChatChangeEventType.ADD_OR_REMOVE_USERS)) {
            chat.updateUserList(changedChat);
            updateMemberCount();
            updateViewsForState();

        } else if (event.containsAny(ChatChangeEventType.AVATAR_UPDATED)) {
            // The cached avatar file is always dropped. Only a remote change copies the server
            // avatar and rebinds the header, since a local change has already been shown by
            // onPhotoReady.
            String cacheKey = "chat_avatar_" + chatId;
            ImageLoader.getInstance().getDiskCache().remove(cacheKey);
            if (!event.isLocal) {
                chat.setServerAvatar(changedChat.getServerAvatar());
                chatHeader.bindChat(chat);
            }

        } else if (event.containsAny(ChatChangeEventType.NAME_UPDATED)) {

            chat.updateChatNameFromCache();
            refreshChatName();
        }
    }

    /**
     * Saves the wallpaper path on the chat only when it changed, then evicts that path from the
     * image cache so the new picture is reloaded.
     */
    private void setWallpaper(String path) {
        if (chat.getWallpaperUri() == null || !chat.getWallpaperUri().equals(path)) {
            chat.setWallpaperUri(path);
            chat.update();
        }
        ImageLoader.getInstance().getDiskCache().remove(path);

        ChatFragment chatFragment = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());

        // A live chat interactor refreshes at once; otherwise the chat fragment, if present, is
        // flagged so it reloads the wallpaper itself.
        if (activity.chatInteractor != null) {
            activity.chatInteractor.refresh();
        } else {
            if (chatFragment != null) {
                chatFragment.wallpaperChanged = true;
            }
        }
    }

    /**
     * Built-in wallpapers are saved as "def" plus the index, so index 3 becomes "def3". The index
     * must also be valid for WallpaperAdapter.backgroundNames or the analytics lookup throws.
     */
    public final void onWallpaperSelected(int which) {
        String path = "def" + String.valueOf(which);
        GoogleAnalyticsTracker.sendEvent("Chat settings", "Change wallpapers", WallpaperAdapter.backgroundNames[which]);
        setWallpaper(path);
    }

    private void refreshChatName() {
        chatHeader.setText(chat.getName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only the pending camera target needs saving; everything else is rebuilt from the chat in
     * onCreate and onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (wallpaperUri != null) {
            outState.putString("uweghjhjdhgjkji", wallpaperUri.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records the new orientation as an analytics event; orientations other than landscape and
        // portrait send nothing.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                GoogleAnalyticsTracker.sendEvent("Chat settings", "Screen orientation", "Horizontal");
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                GoogleAnalyticsTracker.sendEvent("Chat settings", "Screen orientation", "Vertical");
                break;
        }
    }

    private View disableLiveTypingView;

    /**
     * Applies one of three layouts. A tutor chat hides nearly every row and all separators and
     * returns before the member count. A chat the user left locks editing and shows the hint. An
     * active chat re-enables everything.
     */
    private void updateViewsForState() {
        if (isTutorChat) {
            clearChatView.setVisibility(View.GONE);
            usersView.setVisibility(View.GONE);
            chatHeader.setText(activity.getResources().getString(R.string.tutorial_username));
            chatHeader.setEnabled(false);
            exitView.setVisibility(View.GONE);
            notificationView.setVisibility(View.GONE);
            exportChatView.setVisibility(View.GONE);
            addUsersView.setVisibility(View.GONE);
            disableLiveTypingView.setVisibility(View.GONE);
            for (int id : this.separatorIds) {
                rootView.findViewById(id).setVisibility(View.GONE);
            }
            return;
        } else {
            // After leaving, the exit row is relabelled for deleting, and the name, avatar,
            // wallpaper and mute controls are locked.
            if (chat.isYouLeft()) {
                clearChatView.setVisibility(View.GONE);
                chatHeader.setEnabled(false);
                exitText.setText(getResources().getText(R.string.delete_chat));
                exportChatView.setVisibility(View.GONE);
                addUsersView.setVisibility(View.GONE);
                disableLiveTypingView.setVisibility(View.GONE);
                wallpaperView.setVisibility(View.GONE);
                chatHeader.setClickable(false);
                notDisturbView.setVisibility(View.GONE);
                chatNameEditText.setEnabled(false);
                chatHeader.setAvatarEnabled(false);
                userLeftChatHint.setVisibility(View.VISIBLE);

            } else {
                clearChatView.setVisibility(View.VISIBLE);
                chatHeader.setEnabled(true);
                exitView.setVisibility(View.VISIBLE);
                exportChatView.setVisibility(View.VISIBLE);
                // Add-users is only ever made visible here for admins and is not hidden for
                // others, so non-admins keep whatever updateAddUsersVisibility set.
                if (chat.isYouAdmin()) {
                    addUsersView.setVisibility(View.VISIBLE);
                }
                disableLiveTypingView.setVisibility(View.VISIBLE);
                wallpaperView.setVisibility(View.VISIBLE);
                chatHeader.setClickable(true);
                notDisturbView.setVisibility(View.VISIBLE);
                chatNameEditText.setEnabled(chat.isGroup());
                chatHeader.setAvatarEnabled(true);
                userLeftChatHint.setVisibility(View.GONE);
            }
        }
        updateMemberCount();
    }

    /**
     * Non-admins never see the add row; admins see it dimmed and disabled while the chat is a
     * suggestion.
     */
    private void updateAddUsersVisibility() {
        if (!chat.isYouAdmin()) {
            addUsersView.setVisibility(View.GONE);
        } else {
            boolean isSuggestion = chat.isSuggestion();
            AppUtils.setEnabledWithAlpha(addUsersView, !isSuggestion);
        }
    }
    /**
     * A LongEvent whose value equals this chat id clears the inviter and re-evaluates the add row.
     */
    public void onEventMainThread(Event.LongEvent event) {
        if (event.value == chatId) {
            chat.clearInviter();
            updateAddUsersVisibility();
        }
    }

    /**
     * The back arrow pops only this fragment from ChatActivity's stack.
     */
    private void setupHeader() {
        backButton.setOnClickListener(v -> onBackClicked((View) v));
        titleView.setText(activity.getString(R.string.chat_settings));
    }

    private void onBackClicked(View view) {
        activity.popBackStack(this);
    }

    private void onHeaderClicked(View view) {
        if (activity != null) {
            activity.showSecondaryChatFragment();
        }
    }

    /**
     * From Android M on, camera and storage permissions are checked first, with request code 96;
     * if they are not granted yet the capture is not started.
     */
    public void openCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};
            if (!activity.checkAndRequestPermissions(permissions, 96)) {
                return;
            }
        }

        File file = MediaStorage.getImageDir();
        // The file name is the current time in milliseconds plus "co.jpg". Its URI is kept in
        // wallpaperUri so the result handler can find the photo when the camera returns no data.
        File mediaFile = new File(file, System.currentTimeMillis() + "co.jpg");
        wallpaperUri = Uri.fromFile(mediaFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gets a URI from AppUtils.getUriForFileCompat, while wallpaperUri keeps the
        // plain file URI for reading the photo back.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getUriForFileCompat(mediaFile));
        try {
            startActivityForResult(cameraIntent, 105);
        } catch (ActivityNotFoundException e) {
            MessageHelper.showStringToast(R.string.no_appropriate_apps, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @SuppressWarnings({"UnnecessaryLocalVariable", "ConstantConditions"})
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (chatHeader != null) {
            CaptureMechanism captureMechanism = chatHeader.getCaptureMechanism();
            if (captureMechanism != null) {
                // OK and CANCEL mean the result belonged to the avatar capture, so nothing else
                // runs.
                switch (captureMechanism.onActivityResult(requestCode, resultCode, data)) {
                    case OK:
                    case CANCEL:
                        return;
                    default:
                }
            }
        }
        if (requestCode == 105) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            Uri sourceUri;
            // The gallery returns the image URI in data; the camera writes to wallpaperUri and may
            // return no data at all.
            if (data != null && data.getData() != null) {
                sourceUri = data.getData();
            } else {
                // No data and no remembered camera target means there is no image to use; the
                // error is reported with the device name.
                if (wallpaperUri == null) {
                    MessageHelper.showToastFor(getResources().getString(R.string.something_wrong), Toast.LENGTH_LONG);
                    String deviceName = Build.BRAND + '/' + Build.PRODUCT + '/' + Build.DEVICE;
                    CysavikApp.reportNonFatal(new CustomRuntimeException("getData() == null on device:" + deviceName));
                    return;
                }
                sourceUri = wallpaperUri;
            }

            // The crop output goes to a per-chat file "chat_wallpaper_" plus the chat id, so a new
            // wallpaper overwrites the previous one.
            File wallpaperFile = MediaStorage.createMediaFile("chat_wallpaper_" + chatId);
            Uri path = Uri.fromFile(wallpaperFile);

            // The crop screen receives a compressed copy of the source image, not the original.
            Uri fileUri = AppUtils.compressUriImage(sourceUri);

            Intent rectIntent = new Intent(getActivity(), ImageRectCropActivity.class);
            rectIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            rectIntent.putExtra("sdfsdfs34", path);
            rectIntent.putExtra("s98df0s98df", 1920);
            rectIntent.putExtra("w980rt9809485j", true);
            startActivityForResult(rectIntent, 300);

        }
        // Checked on every result, not only for request code 300, because the admin-choice screen
        // and the crop screen both report through custom result codes.
        if (resultCode == 1009) {
            leaveChat();
        } else {
            if (resultCode == 87237) {
                // The crop screen returns the saved image under "image-path"; toString turns the
                // parcelable into the path string that setWallpaper stores.
                setWallpaper(data.getParcelableExtra("image-path").toString());
            }

        }
    }

    /**
     * A positive count is shown. Zero only clears the text and leaves the view's visibility as it
     * was.
     */
    private void updateMemberCount() {
        int memberCount = chat.getNotNullUserListThrowNonFatalCrash().size();
        if (memberCount > 0) {
            memberCountView.setVisibility(View.VISIBLE);
            memberCountView.setText(String.valueOf(memberCount));
        } else {
            memberCountView.setText("");
        }
    }

    private void updateNotDisturbText() {
        new StringBuilder("in not disturb chat_id=").append(chatId);
        notDisturbValue.setText(chatMuteStatus.getMuteLabel(activity));
    }

    /**
     * Sends the leave request through ChatterOpenInteractor on the common pool and delivers
     * results on the main thread. A failure only posts a toast; success is applied only while the
     * fragment is added and the activity has not saved its state.
     */
    public void leaveChat() {
        // Captured before the request: a group the user had already left is being deleted, so on
        // success the whole chat activity finishes. Otherwise the chat socket is reopened and the
        // rows switch to the left-chat layout.
        boolean youLeftGroup = chat.isGroup() && chat.isYouLeft();
        new ChatterOpenInteractor(
                Schedulers.from(CysavikApp.getInstance().commonPool),
                AndroidSchedulers.mainThread(),
                ChatRepository.getInstance()
        ).executeWith(new ChatterOpenInteractor.ChatterOpenRequest(chat, false), new ProgressObserver() {
            @Override
            public void onError(Throwable e) {
                new StringBuilder("addUsersToChat ApiException ").append(e.getMessage());
                MessageHelper.postStringToast(R.string.unable_to_leave_chat, Toast.LENGTH_LONG);
            }

            @Override
            public void onNext(Object o) {
                if (isAdded() && !activity.isSavedInstanceState()) {
                    ChatActivity chatActivity = activity;
                    Chat currentChat = chatActivity.getCurrentChat();
                    if (currentChat == null) {
                        CysavikApp.reportNonFatal(new CustomRuntimeException("currentChat == null"));
                    } else {
                        if (youLeftGroup) {
                            chatActivity.finish();
                        } else {
                            chatActivity.socketNotificationManager.openChatSocket(chat.getId());
                        }
                    }
                    if (!youLeftGroup) {
                        updateViewsForState();
                    }
                }
            }
        });
    }

    /**
     * Runs on the common pool, off the main thread, so the view update is handed to runOnUiThread.
     * Any failure is reported and a toast is posted instead.
     */
    private void clearChatInBackground() {

        try {
            ChatRepository.getInstance().clearChatHistory(chat);
            // Nothing is posted once the activity has saved its state, even though the history has
            // already been cleared.
            if (activity.isSavedInstanceState()) {
                return;
            }
            activity.runOnUiThread(() -> onChatCleared());
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            MessageHelper.postStringToastDefault(R.string.unable_to_clear_chat);
        }
    }

    /**
     * The success toast shows first. The view changes are skipped if the screen has gone, and
     * otherwise hide the media row, dim the clear row and recompute the export row from the text
     * messages that remain.
     */
    private void onChatCleared() {
        MessageHelper.showStringToastDefault(R.string.clear_chat_history);
        if (activity.isSavedInstanceState() || AppUtils.isFragmentDetached(this)) {
            return;
        }

        View mediafiles = rootView.findViewById(R.id.mediafiles);
        mediafiles.setVisibility(View.GONE);
        AppUtils.setEnabledWithQuarterAlpha(clearChatView, false);
        if (activity != null) {
            // Counts text-type messages still stored for this chat; an empty result dims the
            // export row.
            List<Message> messages = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder().where(MessageDao.Properties.Type.eq("text"), MessageDao.Properties.Chat.eq(chat.getId())).list();
            List<Message> messagesList = new ArrayList<>(messages);
            noTextMessages = messagesList.isEmpty();
            AppUtils.setEnabledWithQuarterAlpha(exportChatView, !noTextMessages);
        }
    }

    private void onExportDialogDismissed(DialogInterface dialog) {
        ChatOptionsFragment.this.dialog = null;
    }

    /**
     * Exports only messages of type "text" for this chat, oldest first. Each message becomes a
     * time and sender line, such as time plus " " plus the "you" string, followed by the trimmed
     * text on its own line when the text is not null.
     */
    private void onExportChatClicked(View view) {
        new StringBuilder("exportChatBtnClick chat_id = ").append(chatId);
        List<Message> messageList = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                                            .where(MessageDao.Properties.Type.eq("text"), MessageDao.Properties.Chat.eq(chatId))
                                            .orderAsc(MessageDao.Properties.Timestamp)
                                            .list();
        List<Message> messagesList = new ArrayList<>(messageList);

        // Nothing is written when the chat has no text-type messages at all, or when every one of
        // them has null text.
        if (messagesList.isEmpty()) {
            MessageHelper.showStringToast(R.string.no_text_messages, Toast.LENGTH_LONG);
            return; //no messages
        }
        boolean hasTextMessages = false;
        for (Message message : messagesList) {
            if (message.getText() != null) {
                hasTextMessages = true;
                break;
            }
        }
        if (!hasTextMessages) {
            MessageHelper.showStringToast(R.string.no_text_messages, Toast.LENGTH_LONG);
            return; //no text messages
        }
        StringBuilder exportedHistory = new StringBuilder();
        for (Message message : messagesList) {
            exportedHistory.append(TimeFormatter.getInstance().getExportMessageFormatTime(message.getTimestamp()));
            exportedHistory.append(" ");

            if (message.getIs_mine()) {
                exportedHistory.append(getString(R.string.you));
                exportedHistory.append('\n');
            } else {
                exportedHistory.append(MessageLoader.getOwnerName(message));
                exportedHistory.append('\n');
            }

            if (message.getText() != null) {
                exportedHistory.append(message.getText().trim());
                exportedHistory.append('\n');
            }
        }

        if (!exportedHistory.toString().isEmpty()) {
            // The file goes to a Cysavik folder on external storage, named from the current time
            // as "yyyy-MM-dd - HH:mm:ss.txt". The dialog shows its full path, and a write failure
            // is only reported.
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Cysavik";
            File myDir = new File(root);
            myDir.mkdirs();
            Calendar now = Calendar.getInstance();

            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss");
            String fileName = formatter.format(now.getTime()) + ".txt";
            File file = new File(myDir, fileName);

            try {
                FileOutputStream fout = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fout);
                // Closing the writer in finally also closes the underlying file stream, even when
                // the write fails.
                try {
                    myOutWriter.write(exportedHistory.toString());
                } finally {
                    myOutWriter.close();
                }

                Uri.parse("file://" + file);

                // The file is already written when this check runs, so a blocked dialog only skips
                // the path notice.
                if (GuardedAlertDialog.canShowDialog(activity, dialog))
                    return;

                dialog = new AlertDialog.Builder(activity, R.style.startJustifyTheme)
                        .setTitle(R.string.export_dialog_title)
                        .setMessage(file.getAbsolutePath())
                        .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dismissDialog(dialog, which))
                        .create();
                dialog.setOnDismissListener((dialog) -> onExportDialogDismissed(dialog));
                dialog.show();
                TextView dialogText = (TextView) dialog.findViewById(android.R.id.message);
                if (dialogText != null) {
                    dialogText.setTextSize(16);
                }
            } catch (IOException e) {
                CysavikApp.reportNonFatal(e);
                new StringBuilder("File write failed: ").append(e.toString());
            }
        }
    }

    /**
     * Undoes the pan mode set in onCreateView and hides the keyboard for the focused view. Any
     * exception here is reported and swallowed, so stopping never crashes.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            if (activity == null) {
                return;
            }
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                                          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            if (activity.getCurrentFocus() == null) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Adds the media grid over the chat with this chat's id and tutor flag as arguments, and puts
     * it on the back stack under the same tag. It is skipped once the activity has saved its
     * state.
     */
    private void onMediaClicked(View view) {
        if (activity != null) {
            ChatActivity chatActivity = activity;
            long mediaChatId = chatId;
            boolean tutorChat = isTutorChat;
            if (!chatActivity.isSavedInstanceState()) {
                ChatMediaFragment mediaFragment = new ChatMediaFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("chat_id", mediaChatId);
                bundle.putBoolean("sdf9843uriewirhjoije1", tutorChat);
                mediaFragment.setArguments(bundle);
                FragmentTransaction transaction = chatActivity.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.root_layout, mediaFragment, "GridMediaFragment");
                transaction.addToBackStack("GridMediaFragment");
                transaction.commit();
            }
        }
    }

    /**
     * Tapping outside the name field drops its focus.
     */
    private void onLayoutClicked(View v) {
        chatHeader.chatNameEdit.clearFocus();
    }

    /**
     * The whole notification row toggles the switch, and the switch's listener stores the new
     * value.
     */
    private void onNotificationRowClicked(View v) {
        notificationSwitch.setChecked(!notificationSwitch.isChecked());
    }

    private void noOp() {
    }

    private static void ignoreDialogChoice(DialogInterface dialog, int which) {
    }

    /**
     * Records the choice in analytics and stores it per chat in TinyDbWrap.
     */
    private void setLiveTyping(boolean enable) {
        GoogleAnalyticsTracker.sendEvent("Chat settings", "Live-typing", enable ? "On" : "Off");
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("sdfpsdfjweofdgpdr1" + chatId, enable);
    }

    /**
     * Reads state from the row label rather than from the user: true while the label equals the
     * R.string.blacklisted text.
     */
    private boolean isBlacklisted() {
        CharSequence blacklisted = getResources().getText(R.string.blacklisted);
        return TextUtils.equals(exitText.getText(), blacklisted);
    }

    /**
     * A blacklisted user gets the unblacklisted label and any other user gets the blacklisted one,
     * which is the text isBlacklisted compares against.
     */
    private void updateBlacklistLabel(boolean isBlacklisted) {
        if (isBlacklisted) {
            exitText.setText(getResources().getText(R.string.unblacklisted));
        } else {
            exitText.setText(getResources().getText(R.string.blacklisted));
        }
    }

    /**
     * Sends only a new name (avatar path null); on success the keyboard is hidden, and failure
     * goes to nameUpdateCallback.
     */
    private void updateChatName(String name, HelveticaEditText textEdit) {
        chat.updateChat(() -> focusChatName(textEdit),
                nameUpdateCallback, name, null);
    }

    private void focusChatName(HelveticaEditText textEdit) {
        if (!activity.isSavedInstanceState() && textEdit != null) {
            AppUtils.hideKeyboard(activity, textEdit);
        }
    }
}
