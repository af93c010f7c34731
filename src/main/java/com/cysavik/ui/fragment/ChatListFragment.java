package com.cysavik.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.api.ApiResultType;
import com.cysavik.basemvp.Navigator;
import com.cysavik.cnsn.R;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database2.Chat;
import com.cysavik.database2.StoryModel;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseActivity2;
import com.cysavik.ui.adapter.chat.ChatListAdapter;
import com.cysavik.ui.adapter.listeners.ChatterListener;
import com.cysavik.ui.adapter.story.StoryAdapter;
import com.cysavik.ui.view.chat.ExtendedChatView;
import com.cysavik.ui.view.chat.chatlist.ChatListPresenterContract;

import java.util.List;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;

/**
 * The chat list page of the main screen: every chat and followed user, with the suggested users
 * above them. A tap opens the chat (or creates the one-to-one chat with a user); a long press
 * offers to delete the chat. Pull to refresh reloads from the server.
 */
public class ChatListFragment extends Fragment implements ExtendedChatView<Chatter> {
    @Inject
    public ChatListPresenterContract<ExtendedChatView, Navigator> presenter;

    private final ChatListAdapter adapter = new ChatListAdapter();
    private RecyclerView chatsList;
    private StoryAdapter storyAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private View progress;
    private View emptyView;
    private boolean active;

    @Override
    public void onAttach(Context context) {
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_list, container, false);
        chatsList = (RecyclerView) root.findViewById(R.id.chats);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
        progress = root.findViewById(R.id.progress);
        emptyView = root.findViewById(R.id.empty_view);
        chatsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        chatsList.setAdapter(adapter);
        RecyclerView storiesStrip = (RecyclerView) root.findViewById(R.id.stories);
        storiesStrip.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        storyAdapter = new StoryAdapter(getActivity());
        storiesStrip.setAdapter(storyAdapter);
        adapter.itemClickListener = new ChatterListener() {
            @Override
            public void onChatterClick(Chatter chatter) {
                openChatter(chatter);
            }

            @Override
            public void onChatterContextMenu(Chatter chatter, ContextMenu menu) {
                if (chatter != null && chatter.getChat() != null) {
                    menu.add(Menu.NONE, R.id.menu_delete_chat, Menu.NONE, R.string.delete_chat)
                            .setOnMenuItemClickListener(item -> {
                                presenter.deleteChatter(chatter);
                                return true;
                            });
                }
            }

            @Override
            public void onChatterIdClick(Long userId) {
                BaseActivity2 activity = (BaseActivity2) getActivity();
                if (activity != null && userId != null) {
                    activity.openOrCreateTwosomeChat(userId);
                }
            }
        };
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        showLoading();
        presenter.reloadChats(false);
        presenter.loadSuggestedUsers();
        presenter.loadStories();
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onStart2();
        adapter.itemClickListener = null;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Filters the list by name; an empty text shows everything.
     */
    public void filter(String text) {
        presenter.filterChats(text != null ? text : "");
    }

    private void openChatter(Chatter chatter) {
        BaseActivity2 activity = (BaseActivity2) getActivity();
        if (activity == null || chatter == null) {
            return;
        }
        Chat chat = chatter.getChat();
        if (chat != null) {
            activity.openChat(chat, false, null);
        } else if (chatter.getOtherUserThrowNonFatalCrash() != null) {
            activity.openOrCreateTwosomeChat(chatter.getOtherUserThrowNonFatalCrash().getId());
        }
    }

    @Override
    public void showChatters(@Nullable List<Chatter> items) {
        adapter.updateChats(items);
        hideLoading();
        if (adapter.isChatListEmpty()) {
            onEmpty();
        } else if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void appendChatters(@Nullable List<Chatter> moreItems) {
        showChatters(moreItems);
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public void showApiError(ApiResultType error) {
        hideLoading();
        showApiResult(error);
    }

    @Override
    public void showLoading() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showError(Throwable throwable) {
        hideLoading();
        MessageHelper.showStringToastDefault(R.string.something_wrong);
    }

    @Override
    public void showApiResult(ApiResultType error) {
        if (error == ApiResultType.NETWORK_ERROR) {
            MessageHelper.showNetworkError();
        } else if (error != null) {
            MessageHelper.showNoConnectionError();
        }
    }

    @Override
    public Long getChatId() {
        return null;
    }

    @Override
    public void showStories(List<StoryModel> stories) {
        if (storyAdapter != null && stories != null) {
            storyAdapter.setStories(stories);
        }
    }

    @Override
    public void onRefresh() {
        presenter.reloadChats(true);
        presenter.loadSuggestedUsers();
    }

    @Override
    public void showSuggestedUsers(List<SuggestUser> users) {
        adapter.setSuggestUsers(users);
    }

    @Override
    public void onEmpty() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRetry() {
        showLoading();
        presenter.reloadChats(true);
    }
}
