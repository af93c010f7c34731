/*
 * Row in a user list for choosing users to add to a chat, showing name, avatar, an optional
 * checkbox and an admin mark. bind tags both the row and its container with the user, resets the
 * checkbox and admin mark for recycled rows, and makes a long press post a UserEvent for the user
 * on the default EventBus.
 */
package com.cysavik.ui.view.chat.listitems;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.AppFonts;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

public final class AddContactViewHolder extends RecyclerView.ViewHolder {
    public View.OnClickListener clickListener;
    private final AvatarView avatar;
    private final TextView nameText;
    private final CheckBox checkBox;
    private final View container;
    private final TextView adminMark;

    public AddContactViewHolder(View itemView) {
        super(itemView);

        avatar = (AvatarView) itemView.findViewById(R.id.view_add_contact_to_chat_avatar);
        nameText = (TextView) itemView.findViewById(R.id.name);
        checkBox = (CheckBox) itemView.findViewById(R.id.add_user_create_chat);
        container = itemView.findViewById(R.id.container);
        adminMark = (TextView) itemView.findViewById(R.id.admin_mark);
    }

    public final void bind(@NonNull final User user, boolean isAdmin, boolean showCheckBox, boolean isChecked) {
        // The user is stored as a tag on both the row and its container, so other click handlers
        // can read it back.
        itemView.setTag(user);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(nameText);

        // The checkbox is hidden first and shown again only when requested, so a recycled row
        // never keeps a checkbox from an earlier bind.
        checkBox.setVisibility(View.GONE);

        nameText.setText(User.getName(user));
        avatar.displayUser(user, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
        container.setTag(user);

        // The admin mark appears only when the checkbox is off; isAdmin true with showCheckBox
        // true leaves it hidden.
        if (isAdmin && !showCheckBox) {
            adminMark.setVisibility(View.VISIBLE);
        } else {
            adminMark.setVisibility(View.GONE);
        }

        if (showCheckBox) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(isChecked);
        }

        // Returning true consumes the long press, so no regular click follows it.
        this.itemView.setOnLongClickListener(view -> {
            EventBus.getDefault().post(new Event.UserEvent(user));
            return true;
        });
    }
}
