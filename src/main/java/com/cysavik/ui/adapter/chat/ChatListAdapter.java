package com.cysavik.ui.adapter.chat;

import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database1.SuggestUser;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.adapter.listeners.ChatterListener;
import com.cysavik.ui.view.chat.GroupChatMenuItem;
import com.cysavik.ui.view.chat.listitems.BaseHolder;
import com.cysavik.ui.view.chat.listitems.ButtonActionHolder;
import com.cysavik.ui.view.chat.listitems.ButtonActionItem;
import com.cysavik.ui.view.chat.listitems.ChatHolder;
import com.cysavik.ui.view.chat.listitems.SuggestionHolder;
import com.cysavik.ui.view.chat.listitems.ToolbarButtonHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the chat list: the menu rows (toolbar buttons and button actions) first, then the
 * suggested users, then the chats. Row holders read their data back through ChatListSource; a
 * chat row asks getItemType for the index of its chatter.
 */
public class ChatListAdapter extends RecyclerView.Adapter<BaseHolder> implements ChatListSource {
    public static final int TYPE_CHAT = 0;
    public static final int TYPE_SUGGESTION = 1;
    public static final int TYPE_TOOLBAR_BUTTON = 2;
    public static final int TYPE_BUTTON_ACTION = 3;

    /**
     * Per-chatter state of the unread badge animation, kept across row recycling. height holds
     * the generated duration (0 while unset), scrollOffset the jump offset, stateId the start time
     * of the last stopped animation.
     */
    public static final class ItemState {
        public int height;
        public int scrollOffset;
        public long stateId;
    }

    public ChatterListener itemClickListener;
    private final List<Chatter> chatters = new ArrayList<>();
    private final List<SuggestUser> suggestUsers = new ArrayList<>();
    private final List<GroupChatMenuItem> menuItems = new ArrayList<>();
    private final List<ButtonActionItem> actionItems = new ArrayList<>();
    private final LongSparseArray<ItemState> idIndex = new LongSparseArray<>();

    public ChatListAdapter() {
        setHasStableIds(false);
    }

    /**
     * Replaces the chats with the given list; null keeps the chats and redraws them.
     */
    public void updateChats(@Nullable List<? extends Chatter> newChatters) {
        if (newChatters != null) {
            chatters.clear();
            chatters.addAll(newChatters);
        }
        notifyDataSetChanged();
    }

    public void setSuggestUsers(@Nullable List<SuggestUser> users) {
        suggestUsers.clear();
        if (users != null) {
            suggestUsers.addAll(users);
        }
        notifyDataSetChanged();
    }

    public void setMenuItems(@Nullable List<GroupChatMenuItem> items) {
        menuItems.clear();
        if (items != null) {
            menuItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setActionItems(@Nullable List<ButtonActionItem> items) {
        actionItems.clear();
        if (items != null) {
            actionItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public List<Chatter> getChatters() {
        return chatters;
    }

    public boolean isChatListEmpty() {
        return chatters.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < menuItems.size()) {
            return TYPE_TOOLBAR_BUTTON;
        }
        position -= menuItems.size();
        if (position < actionItems.size()) {
            return TYPE_BUTTON_ACTION;
        }
        position -= actionItems.size();
        if (position < suggestUsers.size()) {
            return TYPE_SUGGESTION;
        }
        return TYPE_CHAT;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_TOOLBAR_BUTTON:
                return new ToolbarButtonHolder(inflater.inflate(R.layout.drawable_action_item, parent, false));
            case TYPE_BUTTON_ACTION:
                return new ButtonActionHolder(inflater.inflate(R.layout.view_button_action_item, parent, false));
            case TYPE_SUGGESTION: {
                SuggestionHolder holder = new SuggestionHolder(inflater.inflate(R.layout.view_suggest_user_item, parent, false));
                holder.listener = itemClickListener;
                return holder;
            }
            default: {
                ChatHolder holder = new ChatHolder(inflater.inflate(R.layout.view_chat_item, parent, false));
                holder.listener = itemClickListener;
                return holder;
            }
        }
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        // The listener may change after the holder was created.
        if (holder instanceof ChatHolder) {
            ((ChatHolder) holder).listener = itemClickListener;
        } else if (holder instanceof SuggestionHolder) {
            ((SuggestionHolder) holder).listener = itemClickListener;
        }
        holder.bind(this, position);
    }

    @Override
    public int getItemCount() {
        return menuItems.size() + actionItems.size() + suggestUsers.size() + chatters.size();
    }

    @Override
    public int getCount() {
        return chatters.size();
    }

    @Override
    public LongSparseArray<ItemState> getIdIndex() {
        return idIndex;
    }

    @Override
    public Chatter getChatter(int pos) {
        return pos >= 0 && pos < chatters.size() ? chatters.get(pos) : null;
    }

    @Override
    public SuggestUser getSuggestUser(int pos) {
        int index = pos - menuItems.size() - actionItems.size();
        return index >= 0 && index < suggestUsers.size() ? suggestUsers.get(index) : null;
    }

    /**
     * The index in the chat list of the chat row at the adapter position.
     */
    @Override
    public int getItemType(int pos) {
        return pos - menuItems.size() - actionItems.size() - suggestUsers.size();
    }

    @Override
    public GroupChatMenuItem getChatItem(int pos) {
        return pos >= 0 && pos < menuItems.size() ? menuItems.get(pos) : null;
    }

    @Override
    public ButtonActionItem getItemView(int pos) {
        int index = pos - menuItems.size();
        return index >= 0 && index < actionItems.size() ? actionItems.get(index) : null;
    }

    /**
     * Removes the chat at the given chat index.
     */
    @Override
    public void removeItem(int pos) {
        if (pos >= 0 && pos < chatters.size()) {
            chatters.remove(pos);
            notifyDataSetChanged();
        }
    }
}
