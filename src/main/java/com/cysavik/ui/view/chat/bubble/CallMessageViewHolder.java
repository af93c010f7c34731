/*
 * Shows a call entry or a system message as one row with an icon, text and time, and supports
 * selection through the chat action mode. bind picks the icon and text colour from the call status
 * and from whether the current user owns the message, or builds system text with
 * SystemMessageHelper. Tapping the text posts an event that opens the chat with the other user.
 * Taps on the row go through selectionManager before reaching the adapter's MessageUserListener.
 * The context must be a ChatActivity.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.listeners.MessageUserListener;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.SystemMessageHelper;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.selection.ActionModeListener;
import com.cysavik.util.selection.BaseSelectableViewHolder;
import com.cysavik.util.selection.Selectable;
import com.dalromex.consts.Consts;

import de.greenrobot.event.EventBus;

public final class CallMessageViewHolder extends BaseSelectableViewHolder implements View.OnClickListener, View.OnLongClickListener, Selectable {

    /**
     * A null value disables selection: long clicks do nothing, and clicks go straight to the
     * adapter.
     */
    private final ActionModeListener selectionManager;

    protected MessageUserListener adapter;

    private final TextView messageText;
    private final TextView dateText;
    private final Context context;
    private final CustomImageView callTypeImage;
    private boolean selected = false;
    private final CustomImageView selectorView;
    /**
     * Reused across binds for system message text and cleared before each use.
     */
    private final StringBuilder builder;

    public CallMessageViewHolder(Context context, ActionModeListener selectionManager, View view) {
        super(view, selectionManager);

        this.selectionManager = selectionManager;
        this.context = context;

        this.messageText = (TextView) itemView.findViewById(R.id.text);
        this.dateText = (TextView) itemView.findViewById(com.cysavik.cnsn.R.id.date);

        this.callTypeImage = (CustomImageView) itemView.findViewById(com.cysavik.cnsn.R.id.call_type_image);
        this.selectorView = (CustomImageView) itemView.findViewById(com.cysavik.cnsn.R.id.selector_view);
        builder = new StringBuilder();
        itemView.setOnLongClickListener(this);
        itemView.setLongClickable(true);
        itemView.setOnClickListener(this);
    }

    /**
     * Sends an analytics event, then posts an OptionalUserEvent with the chat's other user. If no
     * chat matches, nothing is posted.
     */
    private static void openChatWithOtherUser(Message message, View v) {
        GoogleAnalyticsTracker.sendEvent("Call", "Missed call clicked");

        Chat chat = Chat.getChatWithUsers(message.getChat());
        if (chat != null) {
            Event.OptionalUserEvent event = new Event.OptionalUserEvent(chat.getOtherUserThrowNonFatalCrash());

            EventBus.getDefault().post(event);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Without a selection manager the long click is consumed and ignored.
        if (selectionManager == null) return true;

        ChatActivity act = (ChatActivity) context;
        // Any running action mode is finished first. Then selection mode is turned on with this
        // holder selected, before the new action mode begins.
        act.finishActionMode();
        selectionManager.setSelectionMode(true);
        selectionManager.selectHolder(this);
        // An exception from starting the action mode is printed, and the long click still counts
        // as handled.
        try {
            act.beginChatActionMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The selector's visibility changes only when it differs, so repeated calls leave the view
     * untouched.
     */
    @Override
    public void setActivated(boolean activated) {
        itemView.setActivated(activated);
        if (selectorView != null) {
            if (activated && selectorView.getVisibility() != View.VISIBLE) {
                selectorView.setVisibility(View.VISIBLE);
            } else if (!activated && selectorView.getVisibility() != View.GONE) {
                selectorView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void setListener(MessageUserListener listener) {
        this.adapter = listener;
    }

    @Override
    public void bind(final Message message, int progress, boolean forwarded, boolean avatarVisible) {



        // messageText gets dateText's paint flags plus underline, which marks the text as the
        // tappable link to the chat.
        messageText.setPaintFlags(dateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Padding is 8, 2, 6 and 3 dp for left, top, right and bottom, converted to pixels for the
        // device.
        messageText.setPadding(AppUtils.dpToPx(8, itemView.getContext()), AppUtils.dpToPx(2, itemView.getContext()),
                AppUtils.dpToPx(6, itemView.getContext()), AppUtils.dpToPx(3, itemView.getContext()));
        dateText.setText(TimeFormatter.getInstance().getMissedCallTime(message.getTimestamp()));
        messageText.setOnClickListener((v) -> {
            openChatWithOtherUser(message, v);
        });
        if (message.getCall() != null) {
            // Ownership compares the owner id with the current user's id, which makes this an
            // outgoing call.
            boolean isMine = message.getOwner_rel_id().equals(CurrentUser.getCurrentUserId());
            boolean isAccepted = message.getCall().getCallStatus().equals(Consts.ConferenceStatus.ACCEPTED.getMessageCallStatus());
            boolean isDisapproved = message.getCall().getCallStatus().equals(Consts.ConferenceStatus.DENIED.getMessageCallStatus());
            boolean isMissed = message.getCall().getCallStatus().equals(Consts.ConferenceStatus.MISSED.getMessageCallStatus());
            // Accepted and denied calls share the grey text and differ only in the outgoing or
            // incoming icon.
            if (isAccepted || isDisapproved) {
                if (isMine) {
                    callTypeImage.setImageDrawable(callTypeImage.getContext().getResources().getDrawable(com.cysavik.cnsn.R.drawable.ic_outgoing_call));
                    messageText.setTextColor(Color.parseColor("#505050"));

                } else {
                    callTypeImage.setImageDrawable(callTypeImage.getContext().getResources().getDrawable(com.cysavik.cnsn.R.drawable.ic_income_call));
                    messageText.setTextColor(Color.parseColor("#505050"));
                }
            } else if (isMissed) {
                if (isMine) {
                    callTypeImage.setImageDrawable(callTypeImage.getContext().getResources().getDrawable(com.cysavik.cnsn.R.drawable.ic_outgoing_call));
                    messageText.setTextColor(Color.parseColor("#505050"));
                } else {
                    callTypeImage.setImageDrawable(callTypeImage.getContext().getResources().getDrawable(com.cysavik.cnsn.R.drawable.ic_missed_call));
                    messageText.setTextColor(Color.RED);
                }
            }
            messageText.setText(ChatNotificationHelper.getCallStatusText(message));

        } else if (message.getType().equals("system")) {
            builder.delete(0, builder.length());
            SystemMessageHelper.appendSystemMessageText(builder, message, this.itemView.getContext().getResources(), message.obtainOwnerFromDb());
            messageText.setText(builder.toString());
            callTypeImage.setImageDrawable(callTypeImage.getContext().getResources().getDrawable(com.cysavik.cnsn.R.drawable.ic_missed_call));
        }
    }

    /**
     * Clicks outside selection go to the adapter, and the action mode is refreshed after every
     * click that goes through the selection manager.
     */
    @Override
    public void onClick(View v) {
        if (selectionManager == null) {
            if (adapter != null) {
                adapter.onMessageClick(message);
            }
            return;
        }
        new StringBuilder("onClick root size = ").append(selectionManager.getSelectedItems().size()).append(" ").append(selectionManager.root);
        // tapSelection false means the tap is not a selection toggle, so selection mode is
        // switched off and the click reaches the adapter.
        if (!selectionManager.tapSelection(CallMessageViewHolder.this)) {
            selectionManager.setSelectionMode(false);
            if (adapter != null) {
                adapter.onMessageClick(message);
            }
        } else {
            new StringBuilder("onClick tapSelection false size = ").append(selectionManager.getSelectedItems().size());
            // The tap toggled selection, and the action mode ends when no item is left selected.
            if (selectionManager.getSelectedItems().size() == 0) {
                ((ChatActivity) context).finishActionMode();
            }
        }
        ((ChatActivity) context).invalidateActionMode();
    }

}
