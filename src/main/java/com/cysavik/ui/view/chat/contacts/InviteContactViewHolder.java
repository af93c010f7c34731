/*
 * Holds one selectable contact row's container, avatar, check box and name views, looked up once
 * when the holder is built. The static applyInviteStyle turns any name label and avatar pair into
 * an invite entry, and ContactUserViewHolder reuses it for stub users.
 */
package com.cysavik.ui.view.chat.contacts;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.ui.view.chat.contacts.viewholder.ClickableViewHolder;

public final class InviteContactViewHolder extends ClickableViewHolder {

    public final View container;
    public final AvatarView avatar;
    public final CheckBox checkBox;
    public final TextView name;
    /**
     * No code in this class reads or writes this flag, so whoever binds the row has to keep it in
     * step with the check box.
     */
    public boolean selected;

    public InviteContactViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.container);
        avatar = (AvatarView) itemView.findViewById(R.id.view_add_contact_to_chat_avatar);
        checkBox = (CheckBox) itemView.findViewById(R.id.add_user_create_chat);
        name = (TextView) itemView.findViewById(R.id.name);
    }

    /**
     * The label and the icon get the same color resource, so they always match. showImage runs
     * before the image view is fetched and given the invite icon.
     */
    public static void applyInviteStyle(TextView txt_name, AvatarView avatar) {
        txt_name.setText(R.string.stub_text_2);
        txt_name.setTextColor(ContextCompat.getColor(CysavikApp.getInstance(), R.color.tab_main_navigation_bg_normal));
        avatar.showImage();

        final CustomImageView ivAvatar = avatar.getImageView();
        ivAvatar.setImageResource(R.drawable.icons_invite_friend_3x);
        ivAvatar.setColorFilter(CysavikApp.getInstance().getResources().getColor(R.color.tab_main_navigation_bg_normal));
    }

}
