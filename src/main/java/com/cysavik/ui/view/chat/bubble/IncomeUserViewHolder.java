/*
 * Incoming bubble showing a shared user card: name, optional about text, avatar and action
 * buttons. Three click targets post a UserIndexEvent for the card's user, with index 2 for the
 * user container, 0 for the message item and 1 for the save button, and each does nothing while
 * itemView is activated. The save button is dimmed and disabled when the user is already followed,
 * and the actions row is hidden when the card shows the current user. setAvatarVisible calls the
 * base version and then swaps the card background between full and cropped incoming drawables.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.selection.ActionModeListener;

import de.greenrobot.event.EventBus;

public final class IncomeUserViewHolder extends MessageViewHolder {
    private final TextView displayName;
    private final TextView statusText;
    private final AvatarView avatar;
    private final AvatarView userAvatar;
    private final View messageItem;
    private final View saveButton;
    private final View actionsLayout;
    private final View keyboardDivider;
    private final ViewGroup userContainer;

    public IncomeUserViewHolder(Context context, View itemView, ActionModeListener actionModeListener, MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker) {
        super(context, itemView, actionModeListener, positionTracker);

        this.displayName = (TextView) itemView.findViewById(R.id.display_name);
        this.statusText = (TextView) itemView.findViewById(R.id.status_text);
        this.avatar = (AvatarView) itemView.findViewById(R.id.avatar);
        this.userAvatar = (AvatarView) itemView.findViewById(R.id.item_user_msg_income_user_avatar);
        this.messageItem = itemView.findViewById(R.id.item_user_message);
        this.saveButton = itemView.findViewById(R.id.save);
        this.actionsLayout = itemView.findViewById(R.id.actions_layout);
        this.keyboardDivider = itemView.findViewById(R.id.keyboard_divider);
        this.userContainer = (ViewGroup) itemView.findViewById(R.id.user_container);

        dateText.setTypeface(typeface);
    }

    @Override
    public final void bind(Message message, int type, boolean next, boolean new_block) {
        // The four-argument bind forwards to the two-argument one, dropping type and next.
        bind(message, new_block);
    }

    @Override
    public final void bind(Message message, boolean new_block) {
        // The base bind runs before the user check, so base state is applied even when the card
        // has no user.
        super.bind(message, new_block);
        User user = message.getTo();
        // A card without a user is reported as a non-fatal error and the rest of the bind is
        // skipped, leaving the card's views as the previous bind left them.
        if (user == null) {
            CysavikApp.reportNonFatal(new RuntimeException("No user in user message!"));
            return;
        }

        // No actions are offered on the current user's own card
        if (user.getId().longValue() == CurrentUser.getCurrentUserId()) {
            keyboardDivider.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.GONE);
        } else {
            keyboardDivider.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.VISIBLE);
        }

        // About text is shown in the light typeface; null or empty hides the view and clears it so
        // a recycled card shows no old text.
        if (user.getAbout() != null && !user.getAbout().isEmpty()) {
            AppFonts.InstanceHolder.getInstance().applyLightTypeface(this.statusText);
            this.statusText.setText(user.getAbout());
            this.statusText.setVisibility(View.VISIBLE);
        } else {
            this.statusText.setVisibility(View.GONE);
            this.statusText.setText("");
        }

        String name = user.getName();
        // Listeners are recreated on every bind to capture this bind's user.
        userContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the row is activated, taps on the card are ignored.
                if (itemView.isActivated()) return;
                EventBus.getDefault().post(new Event.UserIndexEvent(user, 2));
            }
        });

        messageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemView.isActivated()) return;
                EventBus.getDefault().post(new Event.UserIndexEvent(user, 0));
            }
        });

        // Followed users get a disabled, faded save button; others get it enabled.
        if (user.isFollowed()) {
            AppUtils.setEnabledWithAlpha(saveButton, false);
        } else {
            AppUtils.setEnabledWithAlpha(saveButton, true);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemView.isActivated()) return;
                // Followed state is checked again at tap time and shows a generic error toast
                // instead of posting the save event.
                if (user.isFollowed()) {
                    MessageHelper.showStringToastDefault(R.string.something_wrong);
                    return;
                }
                EventBus.getDefault().post(new Event.UserIndexEvent(user, 1));
            }
        });
        displayName.setText(name);
        // The avatar is loaded with an animation through the followed user repository.
        FollowedUserRepository.showAvatarAnimated(user, userAvatar);
    }

    @Override
    public final void setAvatarVisible(boolean visible) {
        super.setAvatarVisible(visible);
        if (visible) {
            userContainer.setBackgroundResource(R.drawable.ic_inc_msg);
        } else {
            userContainer.setBackgroundResource(R.drawable.ic_inc_msg_crop);
        }
    }
}
