/*
 * Lists one chat's members and opens an action menu for a chosen member. onCreate reads a mode and
 * a chat id from the arguments. In mode 1 onCreateView starts a ChatListUpdateTask with this
 * fragment; in any other mode it fills a user set from the activity's current chat, then builds an
 * AddContactToChatAdapter with the chat admin marked as selected. While the view exists the
 * fragment is registered on EventBus: member-change events for this chat reload the list, and
 * UserEvent or a row tap opens showUserMenu. Menu choices open a profile, start a call, open a
 * one-to-one chat, or exclude the user through ApiService.
 */
package com.cysavik.ui.fragment.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.ChatListUpdateTask;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.chat.AddContactToChatAdapter;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.CustomRuntimeException;
import com.dalromex.CallUtils;
import com.dalromex.consts.Consts;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatUsersFragment extends Fragment {

    private View rootView;
    private TextView titleView;
    /**
     * Public, like adapter, so code outside the fragment, such as the ChatListUpdateTask that
     * receives this fragment, can reach them.
     */
    public ChatActivity chatActivity;
    public AddContactToChatAdapter adapter;
    /**
     * A HashSet, so a user listed twice appears only once; it is cleared and refilled each time
     * the view or the member list is rebuilt.
     */
    private Set<User> users;
    private int mode;
    private long chatId;
    private AlertDialog menuDialog;
    private Chat chat;
    /**
     * Holds the pending exclude request so onDestroyView can dispose it.
     */
    private Disposable subscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing keys give -1 for both; with no arguments at all, both keep the field default
            // of 0.
            mode = getArguments().getInt("adfadgadgazv", -1);
            chatId = getArguments().getLong("dfcnetryuigjko", -1L);
        }
        users = new HashSet<>();
    }

        @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_users, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        RecyclerView recyclerView;

        titleView = (TextView) rootView.findViewById(com.cysavik.cnsn.R.id.title);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.contacts);
        chatActivity = (ChatActivity) getActivity();

        rootView.findViewById(R.id.back).setOnClickListener(view -> chatActivity.popBackStack(ChatUsersFragment.this));

        titleView.setText(getResources().getString(R.string.all_users));
        chatActivity.invalidateOptionsMenu();

        // This snapshot of the current chat is used for the admin mark, event matching, calls and
        // exclusion, and may be null.
        chat = chatActivity.getCurrentChat();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(chatActivity, LinearLayoutManager.VERTICAL, false));

        users.clear();
        // In mode 1 the set is not filled here, so the adapter below starts from an empty list.
        if (mode == 1) {
            new ChatListUpdateTask(this).executeOnAppExecutor(new Long[]{chatId});
        } else {
            Chat currentChat = chatActivity.getCurrentChat();
            if (currentChat != null) {
                users.addAll(currentChat.getNotNullUserListThrowNonFatalCrash());
            }
        }

        // The set is copied into a new list, so row order follows the HashSet's iteration order,
        // not the chat's order.
        adapter = new AddContactToChatAdapter(new ArrayList<>(Arrays.asList(users.toArray(new User[users.size()]))));
        if (chat != null) {
            adapter.selectedUserId = chat.getAdmin();
        }
        recyclerView.setAdapter(adapter);
        adapter.itemClickListener = rootView -> onUserTagClicked(rootView);

        // The check avoids registering twice when the view is recreated; onDestroyView
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


        return rootView;
    }

    /**
     * Delivered on the main thread by greenrobot EventBus naming. Only member-change events for
     * the chat held here are handled; events with no chat are ignored.
     */
    public void onEventMainThread(@NonNull Event.ChatChangeEvent event) {
        Chat eventChat = event.getChat();
        if (null == eventChat) {
            return;
        }
        if (event.containsAny(ChatChangeEventType.ADD_OR_REMOVE_USERS) && event.isForChat(chat)) {
            final List<User> chatUsers;
            users.clear();
            Chat currentChat = chatActivity.getCurrentChat();
            if (currentChat == null) {
                CysavikApp.reportNonFatal(new CustomRuntimeException("currentChat == null"));
                return;
            }
            // The held chat is updated from the event, while the new rows are read from the
            // activity's current chat.
            chat.updateUserList(eventChat);
            chatUsers = currentChat.getNotNullUserListThrowNonFatalCrash();
            users.addAll(chatUsers);

            // The adapter receives the list chatUsers itself, while users holds a deduplicated copy
            // of it.
            adapter.setUsers(chatUsers);
            adapter.notifyDataSetChanged();
        }
    }

    private void onUserTagClicked(View rootView) {
        // Each row carries its User as the view tag.
        User user = (User) rootView.getTag();
        showUserMenu(user);
    }

    @Override
    public void onDestroyView() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        // Cancels an exclude request that is still running so its callbacks do not outlive the
        // view.
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        super.onDestroyView();
    }

    public void onEvent(@NonNull Event.UserEvent event) {
        showUserMenu(event.user);
    }

    private void showUserMenu(@NonNull final User user) {
        // Tapping your own entry opens no menu.
        if (user.getId() == CurrentUser.getCurrentUserId())
            return;

        if (GuardedAlertDialog.canShowDialog((ActivityHost) getActivity(), menuDialog)) {
            return;
        }

        String[] items = getActivity().getResources().getStringArray(R.array.participant_context_menu);

        // Index 0 stays as it is; every later entry gets a space and the user's name appended, so
        // an entry X becomes "X Name".
        for (int i = 1; i < items.length; i++) {
            items[i] = items[i] + " " + user.getName();
        }

        boolean isYouAdmin = false;
        Chat currentChat = chatActivity.getCurrentChat();
        if (currentChat != null) {
            isYouAdmin = currentChat.isYouAdmin();
        }

        // Only the admin gets the last option
        if (!isYouAdmin) {
            // Only the tail is trimmed, so every remaining index still matches its case in
            // onMenuItemSelected.
            String[] newItems = new String[items.length - 1];
            System.arraycopy(items, 0, newItems, 0, items.length - 1);
            items = newItems;
        }

        final String[] options = items;
        final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_context_option, items) {
            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                ContextOptionHolder holder = null;
                final LayoutInflater mInflater = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Standard view reuse: a row's default text colors are captured when it is first
                // inflated, so a recycled row can be restored after being drawn red.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_context_option, null);
                    holder = new ContextOptionHolder();
                    holder.label = (TextView) convertView.findViewById(com.cysavik.cnsn.R.id.text);
                    holder.defaultColors = holder.label.getTextColors();
                    convertView.setTag(holder);
                } else {
                    holder = (ContextOptionHolder) convertView.getTag();
                }
                holder.label.setText(options[position]);
                // Row 4, the exclude case in onMenuItemSelected, is drawn red; every other row
                // gets its captured colors back, because a recycled view may have been red before.
                if (position == 4) {
                    holder.label.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                } else {
                    holder.label.setTextColor(holder.defaultColors);
                }

                return convertView;
            }

            final class ContextOptionHolder {
                TextView label;
                ColorStateList defaultColors;

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.startJustifyTheme);
        // The tapped row index is passed on unchanged as which.
        builder.setAdapter(itemsAdapter, (dialog, which) -> onMenuItemSelected(user, dialog, which));

        menuDialog = builder.create();
        // Clearing the reference on dismiss leaves the dialog guard with no open menu to consider.
        menuDialog.setOnDismissListener(dialog -> onMenuDismissed(dialog));

        menuDialog.show();

        TextView text = (TextView) menuDialog.findViewById(android.R.id.message);
        // The message view may be absent in a list-only dialog, hence the null check.
        if (text != null) {
            text.setTextSize(16);
        }
    }

    private void onMenuItemSelected(@NonNull User user, DialogInterface dialog, int which) {
        Long id;
        switch (which) {
            case 0:
                ((ChatActivity) getActivity()).openUserProfileFromUserList(user);
                break;
            case 1:
                startCall(Consts.ConferenceType.CONFERENCE_TYPE_VIDEO, user);
                break;
            case 2:
                startCall(Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, user);
                break;
            case 3:
                // Opens or creates a two-person chat with the user's id, passing the remaining
                // arguments as literals.
                id = user.getId();
                ((ChatActivity) getActivity()).openOrCreateTwosomeChat(id, "",
                        false, true, null);
                break;
            case 4:
                subscription = ApiService.subscribeOnIo(ApiService.getInstance().excludeUserFromChatAsync(chat.getId(), user), ChatUsersFragment::onChatLoaded, ChatUsersFragment::handleError);
                // The analytics event is sent as soon as the request is subscribed, not when it
                // succeeds.
                GoogleAnalyticsTracker.sendEvent("Chat settings", "Admin kicked user");
                break;
        }
    }

    private static void onChatLoaded(Chat chat) throws Exception {
    }

    private void onMenuDismissed(DialogInterface dialog) {
        menuDialog = null;
    }

    private void startCall(Consts.ConferenceType type, @NonNull User user) {
        // No call is made without a chat. Group chats pass a null chat id, and other chats pass
        // their own id.
        if (chat == null) return;
        Long chatId;
        if (chat.isGroup()) {
            chatId = null;
        } else {
            chatId = chat.getId();
        }
        CallUtils.outgoingCall(user, chatActivity, type, chatId);
    }

    private static void handleError(Throwable throwable) throws Exception {

        // The two checks are independent, so the error shown depends only on which exception types
        // the throwable matches.
        if (throwable instanceof NetworkFailException)
            MessageHelper.showNetworkError();

        if (throwable instanceof ApiException)  {
            MessageHelper.showNoConnectionError();
        }

    }
}
