package com.cysavik.ui.view.chat.listitems;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.listeners.OnItemLongClickListener;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.adapter.chat.ChatListAdapter;
import com.cysavik.ui.adapter.chat.ChatListSource;
import com.cysavik.ui.adapter.listeners.ChatterListener;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.JumpingTextView;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.image.ImageOptions;

/**
 * Row for one chat in the chat list. Clicks and context menus read the Chatter stored as the view
 * tag during bind. While listener is null they are ignored.
 */
public final class ChatHolder extends BaseHolder implements View.OnClickListener, View.OnCreateContextMenuListener, View.OnLongClickListener {
    private final View container;
    private final AvatarView avatar;
    private final HelveticaTextView lastMessageText;
    private final CustomImageView mutedIcon;
    private final TextView dateText;
    private final TextView nameText;
    private final JumpingTextView unreadCount;
    private final View unreadContainer;
    private final CustomImageView blockedIcon;
    private final CustomImageView callIcon;
    private OnItemLongClickListener<View> longClickListener;

    public ChatterListener listener;

    public ChatHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.chat_item_container);
        avatar = itemView.findViewById(R.id.avatar);
        lastMessageText = itemView.findViewById(R.id.last_message);
        mutedIcon = itemView.findViewById(R.id.muted_chat_image);
        dateText = itemView.findViewById(R.id.date);
        nameText = itemView.findViewById(R.id.name);
        unreadCount = itemView.findViewById(R.id.new_count);
        unreadContainer = itemView.findViewById(R.id.new_count_container);
        blockedIcon = itemView.findViewById(R.id.blocked_chat_image);
        callIcon = itemView.findViewById(R.id.call_icon);
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void bind(ChatListSource source, int position) {
        final int adapterPosition = source.getItemType(position);
        final Chatter chatter = source.getChatter(adapterPosition);
        if (chatter != null) {
            // onClick and onCreateContextMenu read this tag back, so it must be set before either
            // can fire for this row.
            itemView.setTag(chatter);
            itemView.setOnLongClickListener(view -> handleLongClick(source, adapterPosition, view));
            // idIndex is shared across rows and keyed by chatter id, so a badge's animation state
            // outlives view recycling.
            final LongSparseArray<ChatListAdapter.ItemState> idIndex = source.getIdIndex();
            resetIndicators();
            nameText.setText(chatter.getName());
            // The muted icon shows only when notifications are off and the user has not left the
            // chat.
            if (chatter.getDisturbState().isExpired() || chatter.isYouLeft()) {
                mutedIcon.setVisibility(View.GONE);
            } else {
                mutedIcon.setVisibility(View.VISIBLE);
            }
            // If the lookup throws, blockedIcon keeps its previous visibility and the rest of the
            // row still binds.
            try {
                if (chatter.isGroup()) {
                    blockedIcon.setVisibility(View.GONE);
                } else {
                    // One-to-one chats show the blocked icon only when the other user is
                    // blacklisted; a null other user hides it. Group chats never show it.
                    final User otherUser = chatter.getOtherUserThrowNonFatalCrash();
                    if (otherUser != null) {
                        if (otherUser.getBlacklisted()) {
                            blockedIcon.setVisibility(View.VISIBLE);
                        } else {
                            blockedIcon.setVisibility(View.GONE);
                        }
                    } else {
                        blockedIcon.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            itemView.measure(0, 0);
            avatar.displayImage(chatter, ImageOptions.getInstance().avatarOptions, true, false);

            final Message lastMessage = chatter.getLastMessage();
            // Breaking out of this labeled block skips the gravity, text and date steps, so the
            // empty-chat placeholder set just before is not overwritten.
            messageBlock:
            if (lastMessage == null) {
                // A chat with no messages shows the "is on Cysavik" text for fake or followed
                // chats, and the empty placeholder otherwise. Either way the call icon is hidden
                // and the text color is reset.
                if ((chatter.isFakeChat() || chatter.isFollowedUser())) {
                    lastMessageText.setText(R.string.is_on_Cysavik);
                    dateText.setText("");
                } else {
                    showEmptyChat(chatter);
                }
                updateCallIcon(false, null);
            } else {
                final CharSequence message;
                // For a suggestion chat whose last message is incoming, a generic string replaces
                // the real text.
                if (chatter.isSuggestion() && !lastMessage.getIs_mine()) {
                    message = CysavikApp.getInstance().getString(R.string.user_recieve_text_message);
                    dateText.setText("");
                } else {
                    // System missed-call messages get the missed-call icon and red text directly,
                    // without going through updateCallIcon.
                    if (lastMessage.getType().equals("system") && lastMessage.getText().equals("system_missed_call")) {
                        callIcon.setImageDrawable(CysavikApp.getInstance().getResources().getDrawable(R.drawable.ic_missed_call));
                        lastMessageText.setTextColor(ContextCompat.getColor(CysavikApp.getInstance(), R.color.red));
                        callIcon.setVisibility(View.VISIBLE);
                    } else {
                        updateCallIcon(lastMessage.isCall(), lastMessage);
                    }
                    message = chatter.getPreparedLastMessage();

                    // An empty prepared text falls back to the empty-chat placeholder and its
                    // clear-history date.
                    if (TextUtils.isEmpty(message)) {
                        showEmptyChat(chatter);
                        break messageBlock;
                    }
                }

                if (!AppUtils.isRtlLocale()) {
                    lastMessageText.setGravity(Gravity.LEFT);
                } else {
                    lastMessageText.setGravity(Gravity.RIGHT);
                }

                lastMessageText.setText(message);
                final Long time = lastMessage.getNotNullTimestamp();
                setDate(time);
            }

            int countUnread = chatter.getSavedCountUnread();
            // Unread rows get a highlighted background, a count badge and a medium name typeface.
            // The else branch restores each of these, so a recycled row drops them.
            if (countUnread > 0) {
                container.setBackgroundColor(CysavikApp.getInstance().getResources().getColor(R.color.new_message_chat_background));

                ChatListAdapter.ItemState state = idIndex.get(chatter.getChatterId());
                // Created once per chatter id and then reused from idIndex on later binds.
                if (state == null) {
                    state = new ChatListAdapter.ItemState();
                    idIndex.put(chatter.getChatterId(), state);
                }

                unreadCount.setAnimationEntity(state);
                setUnreadVisibility(View.VISIBLE);
                unreadCount.setText(String.valueOf(countUnread));
                AppFonts.InstanceHolder.getInstance().applyMediumTypeface(nameText);
            } else {
                setUnreadVisibility(View.INVISIBLE);
                container.setBackgroundColor(Color.TRANSPARENT);
                AppFonts.InstanceHolder.getInstance().applyRegularTypeface(nameText);
            }
        } else {
            // A null chatter still resets every indicator, so a recycled row shows a neutral
            // placeholder.
            resetIndicators();
            AppFonts.InstanceHolder.getInstance().applyRegularTypeface(nameText);
            nameText.setText("wrong chat");
            mutedIcon.setVisibility(View.GONE);
            showEmptyChat(null);
            setUnreadVisibility(View.INVISIBLE);
            container.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private static boolean handleLongClick(ChatListSource source, int position, View itemView) {
        source.removeItem(position);
        return false;
    }

    private void setUnreadVisibility(int visibility) {
        unreadCount.setVisibility(visibility);
        unreadContainer.setVisibility(visibility);
    }

    private void resetIndicators() {
        AppFonts.InstanceHolder.getInstance().applyLightTypeface(dateText);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(unreadCount);
    }

    /**
     * For a call, own messages show the outgoing icon. Incoming messages show red missed or grey
     * incoming. A call with a null message leaves icon and color unchanged. A non-call restores
     * the default color and hides the icon.
     */
    private void updateCallIcon(boolean isCall, Message message) {
        if (isCall) {
            if (message != null) {
                if (message.getOwner().equals(CurrentUser.getCurrentUser())) {
                    lastMessageText.setTextColor(Color.parseColor("#505050"));
                    callIcon.setImageDrawable(CysavikApp.getInstance().getResources().getDrawable(R.drawable.ic_outgoing_call));
                } else {
                    if (message.getCall().isMissedCall()) {
                        lastMessageText.setTextColor(ContextCompat.getColor(CysavikApp.getInstance(), R.color.red));
                        callIcon.setImageDrawable(CysavikApp.getInstance().getResources().getDrawable(R.drawable.ic_missed_call));
                    } else {
                        lastMessageText.setTextColor(Color.parseColor("#505050"));
                        callIcon.setImageDrawable(CysavikApp.getInstance().getResources().getDrawable(R.drawable.ic_income_call));
                    }
                }
                callIcon.setVisibility(View.VISIBLE);
            }
        } else {
            lastMessageText.setTextColor(ContextCompat.getColor(CysavikApp.getInstance(), R.color.new_text_color));
            callIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A null formatted string clears the date field.
     */
    private void setDate(Long time) {
        final String dateString = TimeFormatter.getInstance().getChatFormatTime(time);
        if (dateString != null) {
            dateText.setText(dateString);
        } else {
            dateText.setText("");
        }
    }

    /**
     * Shows the clear-history date when it is positive, and a blank date otherwise. A null chatter
     * is allowed.
     */
    private void showEmptyChat(@Nullable Chatter chatter) {
        lastMessageText.setText(itemView.getContext().getString(R.string.empty_chat));
        final long clearDate;
        if (chatter != null && (clearDate = chatter.getClearHistoryDate()) > 0) {
            setDate(clearDate);
        } else {
            dateText.setText("");
        }
    }

    @Override
    public final void onClick(View view) {
        if (listener != null) {
            listener.onChatterClick((Chatter) view.getTag());
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        if (listener != null) {
            listener.onChatterContextMenu((Chatter) view.getTag(), contextMenu);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) {
            longClickListener.onItemLongClick(v);
        }
        return false;
    }

}
