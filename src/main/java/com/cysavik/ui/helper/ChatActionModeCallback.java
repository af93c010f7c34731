/*
 * Drives the multi-select action bar of the chat screen, offering copy, delete, forward and share
 * for the selected messages. onCreateActionMode inflates a custom bar and routes every button
 * click to handleMenuAction, and onPrepareActionMode shows or hides the copy, share and forward
 * buttons based on the types of the selected messages. Selected positions come from the inherited
 * callback, and each position is resolved to a Message through the fragment's adapter. Deleting
 * goes through a confirmation dialog and an asynchronous API call, and the local messages are
 * removed only when that call completes.
 */
package com.cysavik.ui.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.model.chat.MultiSelectActionModeCallback;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.ForwardMessageActivity;
import com.cysavik.ui.adapter.chat.ChatMessageAdapter;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.selection.ActionModeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ChatActionModeCallback extends MultiSelectActionModeCallback {

    /**
     * Held weakly so the action mode does not keep the fragment alive; every entry point re-reads
     * it and does nothing if it has been collected.
     */
    private WeakReference<ChatFragment> fragmentRef;
    /**
     * Kept so that a dialog from an earlier delete click can be dismissed before a new one is
     * built.
     */
    private AlertDialog removeDialog;

    /**
     * The count view and three buttons are cached here because onPrepareActionMode updates them on
     * each selection change; the delete button stays visible, so it is not kept.
     */
    private TextView countView;
    private CustomImageView copyButton;
    private CustomImageView shareButton;
    private CustomImageView resendButton;

    public ChatActionModeCallback(ActionModeListener callback, ChatFragment fragment) {
        // The listener passed here becomes the inherited callback field, which holds the selected
        // positions and the selectable flag.
        super(callback);

        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        ChatFragment fragment = fragmentRef.get();
        if(fragment == null) return true;

        // The custom view replaces the menu, which is why onActionItemClicked has nothing to
        // handle.
        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.action_mode_bar_chat, null);
        mode.setCustomView(view);
        countView = (TextView) view.findViewById(R.id.count);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(countView);

        copyButton = (CustomImageView) view.findViewById(R.id.copy);
        shareButton = (CustomImageView) view.findViewById(R.id.share);

        CustomImageView deleteButton = (CustomImageView) view.findViewById(R.id.delete);
        resendButton = (CustomImageView) view.findViewById(R.id.resend);

        // All four buttons share one listener, and handleMenuAction tells them apart by view id.
        View.OnClickListener listener = v -> handleMenuAction(mode, v);

        deleteButton.setOnClickListener(listener);
        copyButton.setOnClickListener(listener);
        shareButton.setOnClickListener(listener);
        resendButton.setOnClickListener(listener);

        return true;
    }

    private void handleMenuAction(ActionMode mode, View v) {
        ChatFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }

        ChatActivity activity = fragment.chatActivity;
        // Nothing happens once the fragment is detached or the activity has saved its state,
        // because showing dialogs or starting activities then could fail.
        if (!AppUtils.isFragmentDetached(fragment) && !activity.isSavedInstanceState()) {
            switch (v.getId()) {
                case R.id.copy:
                    StringBuilder builder = new StringBuilder();
                    // Each message's text is followed by a newline, so selecting "hi" and "ok"
                    // copies "hi\nok\n" in selection order.
                    for (int i = 0; i < callback.getSelectedPositions().size(); i++) {
                        builder.append(fragment.messagesAdapter.getMessage(callback.getSelectedPositions().get(i)).getText()).append("\n");
                    }
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", builder.toString());
                    clipboard.setPrimaryClip(clip);
                    MessageHelper.showStringToastDefault(R.string.msg_copy);
                    mode.finish();
                    return;

                case R.id.delete:
                    // Only picks the title: with 3 selected the plural title is used, with 1 the
                    // singular one.
                    boolean deleteForBoth = callback.getSelectedPositions().size() > 1;

                    fragment.hasMediaSelected = false;
                    ChatMessageAdapter chatMessageAdapter = fragment.messagesAdapter;
                    if (chatMessageAdapter == null) {
                        CysavikApp.reportNonFatal(new NullPointerException("fragment.getMessageAdapter() is null"));
                        return;
                    }

                    // Stops at the first media message: a non-media type hits the default branch
                    // and continues the loop, while a media type breaks out of the switch and the
                    // break after it ends the loop.
                    for (int i = 0; i < callback.getSelectedPositions().size(); i++) {
                        Message item = chatMessageAdapter.getMessage(callback.getSelectedPositions().get(i));
                        if (item == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("fragment.getMessageAdapter().getItem(pos) is null"));
                            continue;
                        }
                        String type = item.getType();
                        if(type == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("item.getType() is null"));
                            continue;
                        }
                        switch (type) {
                            case "loaded_image":
                            case "loaded_video":
                            case "video_ar":
                            case "audio":
                                fragment.hasMediaSelected = true;
                                break;
                            default:
                                continue;
                        }
                        break;
                    }

                    if (GuardedAlertDialog.canShowDialog(fragment.chatActivity, removeDialog)) {
                        return;
                    }

                    AlertDialog.Builder removeBuilder = new AlertDialog.Builder(activity, R.style.startJustifyTheme);
                    if (deleteForBoth) {
                        removeBuilder.setTitle(activity.getString(R.string.remove_msg_title_many));
                    } else {
                        removeBuilder.setTitle(activity.getString(R.string.remove_msg_title_one));
                    }
                    // The single checkbox lets the user also remove the media content; its state
                    // is written to the fragment by onMediaChoiceChanged and read back when
                    // deletion runs.
                    if (fragment.hasMediaSelected) {
                        removeBuilder.setMultiChoiceItems(
                                new CharSequence[]{activity.getString(R.string.remove_msg_media_content)},
                                new boolean[]{false},
                                (dialog, which, isChecked) -> onMediaChoiceChanged(dialog, which, isChecked)
                        );
                    }
                    if (removeDialog != null) {
                        removeDialog.dismiss();
                    }
                    removeDialog = removeBuilder
                            .setPositiveButton(activity.getString(R.string.accept_remove), (dialog, which) -> onRemoveConfirmed(mode, dialog, which))
                            .setNegativeButton(R.string.cancel_remove, (dialog, which) -> onRemoveCancelled(mode, dialog, which))
                            .create();
                    removeDialog.show();
                    // The message view only exists once the dialog is shown, so the text size is
                    // set after show().
                    TextView removeMessage = (TextView) removeDialog.findViewById(android.R.id.message);
                    if (removeMessage != null) {
                        removeMessage.setTextSize(16);
                    }
                    return;

                case R.id.resend:
                    // Null messages are still added to the list; the analytics event is sent only
                    // for non-null ones.
                    ArrayList<Message> pendingMessages = new ArrayList<>();
                    for (int i = 0; i < callback.getSelectedPositions().size(); i++) {
                        Message message = fragment.messagesAdapter.getMessage(callback.getSelectedPositions().get(i));
                        if (message != null) {
                            GoogleAnalyticsTracker.sendEvent("Chat room", "Message forward");
                        }
                        pendingMessages.add(message);
                    }
                    // The list is handed to the forward screen through the application instance
                    // instead of the intent, and the action mode is left open here.
                    CysavikApp.getInstance().setPendingMessages(pendingMessages);
                    activity.startActivityForResult(new Intent(activity, ForwardMessageActivity.class), 1002);
                    return;

                case R.id.share:

                    // An empty selection is reported as a non-fatal error rather than sharing
                    // nothing.
                    if (callback.getSelectedPositions().size() == 0) {
                        CysavikApp.reportNonFatal(new IllegalStateException());
                        return;
                    }

                    // Only the first selected message is shared; onPrepareActionMode hides the
                    // share button when more than one message is selected.
                    Message item = fragment.messagesAdapter.getMessage(callback.getSelectedPositions().get(0));

                    String shareSubject = activity.getResources().getString(R.string.sent_from_cysavik);
                    String mimeType = null;
                    String filePath = null;
                    String text = null;
                    switch (item.getType()) {
                        case "loaded_image":
                            mimeType = "image/*";
                            String shareFileName;
                            if (item.getIs_mine() && !TextUtils.isEmpty(item.getLocal_path())) {

                                shareFileName = item.getLocal_path().substring(5);
                            } else {

                                // For images that are not the user's own, or have no local path,
                                // the file name is built from the image directory, the hash code
                                // of the support URL and a .jpeg suffix.
                                shareFileName = MediaStorage.IMAGE_DIR + item.getSupportUrl().hashCode() + ".jpeg";
                            }

                            // The cached thumbnail is copied to the chosen file name first, so the
                            // file exists when the share chooser reads it.
                            ChatMessages.copyCachedThumbnail(shareFileName, item);
                            filePath = shareFileName;
                            break;
                        case "loaded_video":
                        case "video_ar":
                            mimeType = "video/*";
                            if (!TextUtils.isEmpty(item.getPath())) {
                                filePath = item.getPath();
                            }
                            break;
                        case "audio":
                            mimeType = "audio/*";
                            if (!TextUtils.isEmpty(item.getLocal_path())) {
                                filePath = item.getLocal_path();
                            }
                            break;

                        case "text":
                        case "profile_incentive":
                            mimeType = "text/plain";
                            text = item.getText();
                            break;
                    }

                    Fragment fragmentAttached = fragmentRef.get();
                    if (fragmentAttached != null) {
                        boolean shared;
                        Activity fragmentActivity = fragmentAttached.getActivity();
                        // The file share is attempted for every type, text included; for text the
                        // separate send chooser below is what carries the content, and the error
                        // toast only appears for non-text shares that fail.
                        shared = AppUtils.shareFileWithChooser(fragmentActivity, filePath, mimeType, shareSubject);
                        if ("text/plain".equals(mimeType)) {
                            fragmentAttached.startActivity(Intent.createChooser(AppUtils.createSendIntent(mimeType, null, shareSubject, text), fragmentActivity.getText(R.string.virality_spread_7)));
                        } else if (!shared) {
                            MessageHelper.showStringToastDefault(R.string.error_media_sharing);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Only one checkbox exists, so which is always 0 and the checked state maps straight onto the
     * fragment flag.
     */
    private void onMediaChoiceChanged(DialogInterface dialog, int which, boolean isChecked) {
        ChatFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        fragment.deleteMediaContent = isChecked;
    }

    /**
     * Runs when the user confirms deletion in the dialog built by handleMenuAction.
     */
    private void onRemoveConfirmed(ActionMode mode, DialogInterface dialog, int which) {
        ChatFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        Chat currentChat = fragment.getCurrentChat();
        if (currentChat == null) {
            return;
        }

        // Each message is paired with its adapter position now, because the selection is cleared
        // below before the asynchronous removal completes.
        ArrayList<Pair<Message, Integer>> messageList = new ArrayList<>();
        List<Integer> selectedPositions = callback.getSelectedPositions();
        for (int i = 0; i < selectedPositions.size(); i++) {
            Message message = fragment.messagesAdapter.getMessage(selectedPositions.get(i));
            if (message != null) {
                messageList.add(new Pair<>(message, selectedPositions.get(i)));
            }
        }

        ApiService.getInstance();
        // The local deletion runs only on success; on failure handleRemoveError shows a message
        // and nothing is removed locally.
        ApiService.subscribeCompletable(ApiService.getInstance().removeMessagesAsync(messageList),
                () -> removeSelectedMessages(messageList, currentChat),
                ChatActionModeCallback::handleRemoveError);
        // The selection is cleared and the mode closed right away, without waiting for the API
        // call.
        callback.clearSelection();
        callback.setSelectable(false);
        mode.finish();
    }

    /**
     * Deletes each message through the loader, using the media choice from the dialog, and
     * notifies the adapter at its stored position before a full refresh and a reload of the chat.
     */
    private void removeSelectedMessages(ArrayList<Pair<Message, Integer>> messageList, Chat currentChat) throws Exception {
        ChatFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }

        for (Pair<Message, Integer> pair : messageList) {
            fragment.messageLoader.deleteMessage(pair.first, fragment.deleteMediaContent);
            fragment.messagesAdapter.notifyItemRemovedSafely(pair.second);
        }
        fragment.messagesAdapter.notifyDataSetChanged();
        fragment.setChat(currentChat);
    }

    /**
     * Only two error types produce a message; any other throwable is ignored without feedback.
     */
    private static void handleRemoveError(Throwable throwable) throws Exception {
        if (throwable instanceof NetworkFailException) {
            MessageHelper.showNetworkError();
        } else if (throwable instanceof ApiException) {
            MessageHelper.showNoConnectionError();
        }
    }

    private static void onRemoveCancelled(ActionMode mode, DialogInterface dialog, int which) {
        mode.finish();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        new StringBuilder("start onPrepareActionMode mMultiSelector.isSelectable() = ").append(callback.enabled);

        ChatFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return false;
        }

        // With an empty selection the counter shows 1 rather than 0.
        if (callback.getSelectedPositions().size() == 0) {
            countView.setText("1");
        } else {
            countView.setText(String.format(Locale.getDefault(), "%d", callback.getSelectedPositions().size()));
        }

        boolean media = false;
        boolean audio = false;
        boolean call = false;
        boolean geo = false;
        boolean user = false;
        // Sorts every selected message into flags that decide button visibility; for example a
        // single selected image sets only media, so copy is hidden while share and forward stay
        // visible unless the chat is read-only.
        for (int i = 0; i < callback.getSelectedPositions().size(); i++) {
            Message item = fragment.messagesAdapter.getMessage(callback.getSelectedPositions().get(i));
            // A position that no longer resolves to a message ends the action mode instead of
            // leaving stale buttons shown.
            if (item == null) {
                onDestroyActionMode(mode);
                return false;
            }

            switch (item.getType()) {
                case "user":
                    user = true;
                    // a user message also counts as media
                case "loaded_image":
                case "loaded_video":
                case "video_ar":
                case "audio":
                    media = true;
                    break;
                case "text_sticker":
                case "audio_sticker":
                case "sticker":
                    audio = true;
                    break;
                case "ar":
                case "geo_ar":
                    geo = true;
                    break;
                default:
                    // Besides call messages, a system message whose text is system_missed_call
                    // also counts as a call.
                    if (item.isCall() || (item.getType().equals("system") && item.getText().equals("system_missed_call"))) {
                        call = true;
                    }
                    break;
            }
        }

        // Copy is offered only when every selected message has plain text, so none of the four
        // flags is set.
        if (!media && !audio && !call && !geo) {
            copyButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
        }

        // Share requires at most one selected message, a writable chat and no call, sticker, user
        // or geo message.
        if (!call && !audio && callback.getSelectedPositions().size() <= 1 && !fragment.isReadOnly && !user && !geo) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        if (!call && !audio && !fragment.isReadOnly) {
            resendButton.setVisibility(View.VISIBLE);
        } else {
            resendButton.setVisibility(View.GONE);
        }
        // Returns false because the menu itself is never changed; only the custom view is updated.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the selection here also covers the case where the mode is closed from outside,
        // such as by the back button.
        callback.setSelectable(false);
        callback.clearSelection();

        Fragment fragment = fragmentRef.get();
        if (fragment != null) {
            // The cast assumes the fragment is hosted by a ChatActivity, whose flag records that
            // the action mode is no longer shown.
            ChatActivity activity = (ChatActivity) fragment.getActivity();
            activity.actionModeActive = false;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Clicks are handled by the custom view's listeners, so menu items are never consumed
        // here.
        return false;
    }
}
