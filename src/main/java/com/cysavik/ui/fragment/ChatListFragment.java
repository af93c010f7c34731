package com.cysavik.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cysavik.api.ApiResultType;
import com.cysavik.basemvp.MainRouter;
import com.cysavik.cnsn.R;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database2.Chat;
import com.cysavik.database2.StoryModel;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.CreateNewChatActivity;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.adapter.chat.ChatListAdapter;
import com.cysavik.ui.adapter.listeners.ChatterListener;
import com.cysavik.ui.adapter.story.StoryAdapter;
import com.cysavik.ui.view.chat.ChatsMvpView;
import com.cysavik.ui.view.chat.GroupChatMenuItem;
import com.cysavik.ui.view.chat.listitems.ButtonActionItem;
import com.cysavik.ui.view.chat.chatlist.ChatsPresenter;
import com.cysavik.util.AppUtils;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;

/**
 * The chat list page of the main screen: every chat and followed user, with the suggested users
 * above them, under the rows that start a new group and a new chat. A tap opens the chat (or creates
 * the one-to-one chat with a user); a long press offers to delete the chat. Pull to refresh reloads
 * from the server. A tap on a story in the strip opens it by its kind. The search field above them
 * narrows the list by name as the user types. All of it goes through the
 * main list's ChatsPresenter, with the main screen as its router.
 */
public class ChatListFragment extends NavigationBaseFragment implements ChatsMvpView {
    @Inject
    public ChatsPresenter presenter;

    private final ChatListAdapter adapter = new ChatListAdapter();
    private RecyclerView chatsList;
    private StoryAdapter storyAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private View progress;
    private View emptyView;
    private EditText search;
    private boolean active;
    private Long lastOpenedUserId = -1L;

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
        adapter.setMenuItems(Collections.singletonList(new GroupChatMenuItem(getString(R.string.action_header_create_group_chat),
                v -> createChat(3))));
        adapter.setActionItems(Collections.singletonList(new ButtonActionItem(getString(R.string.action_header_create_chat),
                v -> createChat(0))));
        RecyclerView storiesStrip = (RecyclerView) root.findViewById(R.id.stories);
        storiesStrip.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        storyAdapter = new StoryAdapter(getActivity());
        storiesStrip.setAdapter(storyAdapter);
        storyAdapter.getClickSubject().subscribe(click -> openStory(click.getStoryModel()));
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
                lastOpenedUserId = userId;
                presenter.onSuggestUserChosen(userId);
            }
        };
        swipeRefresh.setOnRefreshListener(presenter::refresh);
        search = (EditText) root.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        presenter.setRouter((MainRouter) getActivity());
        showProgress();
        presenter.initialLoadData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        presenter.checkIsNeedReplaceSuggestion();
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
        adapter.itemClickListener = null;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Filters the list by name; an empty text shows everything.
     */
    public void filter(String text) {
        presenter.filterChatList(text != null ? text : "");
    }

    /** The main screen's search (a tap on the shown chats tab) goes to the field above the list. */
    @Override
    public void onShowSearch() {
        if (search != null) {
            search.requestFocus();
            AppUtils.showKeyboard(getActivity(), search);
        }
    }

    @Nullable
    @Override
    public RecyclerView getRecyclerView() {
        return chatsList;
    }

    /** Type 0 picks the person of a new chat, type 3 the members of a new group. */
    private void createChat(int type) {
        BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        if (activity != null) {
            CreateNewChatActivity.start(activity, type, 0, CreateNewChatActivity.OpenFrom.CHAT_LIST);
        }
    }

    /** A profile story opens its owner's profile; a message story its AR, geo-AR or video message. */
    private void openStory(StoryModel story) {
        if (StoryModel.PROFILE_TYPE.equals(story.getType())) {
            presenter.openStoryOwnerProfile(story);
        } else if (StoryModel.MESSAGE_TYPE.equals(story.getType())) {
            if (StoryModel.GEO_AR_CONTENT_TYPE.equals(story.getContentType())) {
                presenter.openStoryMoishe(story);
            } else if (StoryModel.VIDEO_AR_CONTENT_TYPE.equals(story.getContentType())) {
                presenter.playStoryVideo(story);
            } else {
                presenter.openStoryAr(story);
            }
        }
    }

    private void openChatter(Chatter chatter) {
        BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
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

    private void showChatters(@Nullable List<Chatter> items) {
        adapter.updateChats(items);
        hideProgress();
        if (getActivity() instanceof MainActivity) {
            // the main screen then welcomes the user in the tutorial bot's chat, fetched when not listed
            ((MainActivity) getActivity()).onChatsLoaded(items);
        }
        if (emptyView != null) {
            emptyView.setVisibility(adapter.isChatListEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setChatList(@Nullable List chatters) {
        showChatters(chatters);
    }

    @Override
    public void updateChatList(@Nullable List chatters) {
        showChatters(chatters);
    }

    @Override
    public void showChatListError(ApiResultType error) {
        hideProgress();
        if (error == ApiResultType.NETWORK_ERROR) {
            MessageHelper.showNetworkError();
        } else if (error != null) {
            MessageHelper.showNoConnectionError();
        }
    }

    @Override
    public void showProgress() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showError(Throwable throwable) {
        hideProgress();
        MessageHelper.showStringToastDefault(R.string.something_wrong);
    }

    @Override
    public void showStories(List<StoryModel> stories) {
        if (storyAdapter != null && stories != null) {
            storyAdapter.setStories(stories);
        }
    }

    @Override
    public void showSuggestUsers(List<SuggestUser> users) {
        adapter.setSuggestUsers(users);
    }

    @Override
    public Long getLastOpenedUserId() {
        return lastOpenedUserId;
    }

    @Override
    public void onSuggestUserRemoved() {
    }

    @Override
    public void onSyncFinished() {
        hideProgress();
    }

    @Override
    public void showSyncError(ApiResultType error) {
        showChatListError(error);
    }

    @Override
    public void showUpdateChatterError() {
        MessageHelper.showStringToastDefault(R.string.something_wrong);
    }
}
