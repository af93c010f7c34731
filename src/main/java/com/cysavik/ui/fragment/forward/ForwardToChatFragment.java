/*
 * Lists the user's chats as forward targets and turns a tap or a context-menu gesture on a row
 * into the base class's confirm flow. Dagger fills the presenter in onAttach; onViewCreated
 * attaches this fragment as the presenter's view and asks it to reload chats, and the presenter
 * answers through showChatters, appendChatters and showApiError, which fill the ChatListAdapter
 * and hide the progress bar. Search text reaches the presenter's filterChats only while the
 * fragment is resumed. A chatter holding a Chat is forwarded as a chat; otherwise it is cast to
 * User and forwarded as a user.
 */
package com.cysavik.ui.fragment.forward;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.api.ApiResultType;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.Navigator;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ForwardMessageActivity;
import com.cysavik.ui.adapter.chat.ChatListAdapter;
import com.cysavik.ui.adapter.listeners.ChatterListenerStub;
import com.cysavik.ui.view.NpaGridLayoutManager;
import com.cysavik.ui.view.chat.ChatListSubView;
import com.cysavik.ui.view.chat.FlingRecyclerView;
import com.cysavik.ui.view.chat.chatlist.ChatListViewContract;
import com.cysavik.util.CustomRuntimeException;

import java.util.List;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;

public class ForwardToChatFragment extends AbstractForwardFragment implements ChatListSubView {
    private final static String TAG = "b";
    private ChatListAdapter adapter;
    @Inject
    public ChatListViewContract<ChatListSubView, Navigator> presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ChatListAdapter();
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so presenter is already set when onViewCreated
        // uses it.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.forward_messages_to_chat_fragment, container, false);

        // Locks the host activity to portrait whenever this fragment builds its view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressBar = v.findViewById(R.id.progress);
        // Stays visible until the presenter delivers a list or an error; updateList and
        // showApiError both hide it.
        progressBar.setVisibility(View.VISIBLE);
        FlingRecyclerView chatsRecyclerView = (FlingRecyclerView) v.findViewById(R.id.chats);
        chatsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new NpaGridLayoutManager(getActivity());
        chatsRecyclerView.setLayoutManager(llm);

        adapter.itemClickListener = new ChatterListenerStub() {
            @Override
            public void onChatterClick(Chatter chatter) {
                selectChatter(chatter);
            }

            @Override
            public void onChatterContextMenu(Chatter chatter, ContextMenu menu) {
                // Unlike the plain click path, the context-menu path checks for a null chatter
                // before selecting.
                if (chatter != null) {
                    selectChatter(chatter);
                }
            }
        };

        chatsRecyclerView.setAdapter(adapter);
        return v;
    }

    /**
     * The cast relies on every chatter without a chat being a User.
     */
    public void selectChatter(Chatter chatter) {
        Chat chat = chatter.getChat();
        if (chat != null) {
            super.selectChat(chat);
        } else {
            super.selectUser(((User) chatter));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        // Every reload call in this class passes false, including the retries after a database
        // error.
        presenter.reloadChats(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On each start the adapter receives a null list; the cast picks the List<Chatter>
        // overload of updateChats.
        adapter.updateChats((List<Chatter>) null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching pairs with attachView in onViewCreated, and dropping the click listener stops
        // the adapter from calling into this fragment after its view is gone.
        presenter.detachView();
        adapter.itemClickListener = null;
    }

    @Override
    public final void onQueryChanged(CharSequence text) {
        // Text arriving before the fragment is resumed is dropped, not queued.
        if (!isResumed()) {
            return;
        }
        presenter.filterChats(text.toString());
    }

    @Override
    public final void showChatters(@Nullable List<Chatter> chatters) {
        updateList(chatters);
    }

    @Override
    public final void appendChatters(@Nullable List<Chatter> chatters) {
        updateList(chatters);
    }

    /**
     * Both presenter callbacks end here with the same handling; a null list is handed to the
     * adapter as is.
     */
    private void updateList(@Nullable List<? extends Chatter> chatters) {
        adapter.updateChats(chatters);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    @UiThread
    public final void showApiError(ApiResultType error) {
        // The spinner is hidden first so it stops even when error is null.
        progressBar.setVisibility(View.GONE);
        if (error == null) {
            return;
        }

        switch (error) {
            case DB_LOAD_CHAT_LIST_EXCEPTION:
                final ForwardMessageActivity activity = (ForwardMessageActivity) getActivity();
                // Skipped when the activity is gone or isSavedInstanceState returns true;
                // otherwise the failure is reported as non-fatal and a dialog offers a retry.
                if (activity != null && !activity.isSavedInstanceState()) {
                    CysavikApp.reportNonFatal(new CustomRuntimeException("not load chat list from db"));
                    CysavikApp.getInstance().showLoggedDialog(activity, R.string.db_error, R.string.db_error_load_chats, view -> onRetryClick(view), dialog -> onDialogDismissed(dialog));
                }
                break;
            // Only NETWORK_ERROR gets the network message; every other non-null type, including
            // any not listed, shows the no-connection message.
            case NETWORK_ERROR:
                MessageHelper.showNetworkError();
                break;
            default:
                MessageHelper.showNoConnectionError();
                break;
        }
    }

    @Override
    public final boolean hasMore() {
        // True exactly when the adapter reports an empty chat list.
        return adapter.isChatListEmpty();
    }

    private void onRetryClick(View vie) {
        presenter.reloadChats(false);
    }

    /**
     * Both retrying and dismissing the database error dialog reload chats, so closing it without
     * tapping retry still triggers a reload.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        presenter.reloadChats(false);
    }
}
