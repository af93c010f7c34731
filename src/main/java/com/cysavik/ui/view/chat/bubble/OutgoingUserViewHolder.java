/*
 * Outgoing bubble showing a shared user card with name, optional about text and avatar, and no
 * action buttons. Tapping the user container posts a UserIndexEvent with index 2 for the card's
 * user. Unlike the incoming card, the base bind runs last, so a message without a user skips the
 * base bind entirely. setAvatarVisible only swaps between the full and cropped outgoing drawables
 * and does not call the base version.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.AppFonts;
import com.cysavik.util.selection.ActionModeListener;

import de.greenrobot.event.EventBus;

public final class OutgoingUserViewHolder extends MessageViewHolder {
    private final TextView displayName;
    private final TextView statusText;
    private final AvatarView userAvatar;
    private final ViewGroup userContainer;

    public OutgoingUserViewHolder(Context context, View itemView, ActionModeListener actionModeListener, MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker) {
        super(context, itemView, actionModeListener, positionTracker);
        this.displayName = (TextView) itemView.findViewById(R.id.display_name);
        this.statusText = (TextView) itemView.findViewById(R.id.status_text);
        this.userAvatar = (AvatarView) itemView.findViewById(R.id.item_user_msg_mine_user_avatar);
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
        final User user = message.getTo();
        // A missing user is reported as non-fatal and the method returns before the base bind, so
        // no view of this holder is updated.
        if (user == null) {
            CysavikApp.reportNonFatal(new RuntimeException("No user in user message!"));
            return;
        }

        // About text is shown in the light typeface; null or empty hides and clears the view.
        if (user.getAbout() != null && !user.getAbout().isEmpty()) {
            AppFonts.InstanceHolder.getInstance().applyLightTypeface(this.statusText);
            this.statusText.setText(user.getAbout());
            this.statusText.setVisibility(View.VISIBLE);
        } else {
            this.statusText.setVisibility(View.GONE);
            this.statusText.setText("");
        }

        String name = user.getName();

        displayName.setText(name);
        FollowedUserRepository.showAvatarAnimated(user, userAvatar);
        // A new listener per bind captures this bind's user.
        userContainer.setOnClickListener(view -> onUserClick(user, view));

        // The base bind is applied after the card's own content.
        super.bind(message, new_block);
    }

    private static void onUserClick(final User user, View view) {
        EventBus.getDefault().post(new Event.UserIndexEvent(user, 2));
    }

    @Override
    public final void setAvatarVisible(boolean visible) {
        // Only the background changes; the base setAvatarVisible is not called here.
        if (visible) {
            userContainer.setBackgroundResource(R.drawable.ic_my_msg);
        } else {
            userContainer.setBackgroundResource(R.drawable.ic_my_msg_crop);
        }
    }
}
