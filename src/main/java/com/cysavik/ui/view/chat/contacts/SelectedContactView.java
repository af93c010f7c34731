/*
 * A chip for one chosen contact. The constructor inflates view_selected_contact into this layout
 * and keeps the avatar and delete button. bind fills the avatar and name from a Choosable and tags
 * the chip with that item's id.
 */
package com.cysavik.ui.view.chat.contacts;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.adapter.chat.Choosable;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.image.ImageOptions;

public final class SelectedContactView extends RelativeLayout {

    private final View root;
    private final AvatarView avatar;
    public final CustomImageView closeButton;

    public SelectedContactView(Context context) {
        super(context);
        root = inflate(getContext(), R.layout.view_selected_contact, this);
        avatar = (AvatarView) findViewById(R.id.view_selected_contact_avatar);
        closeButton = (CustomImageView) findViewById(R.id.del_contact);
    }

    public final void bind(Choosable choosable) {
        // Tagging with the id lets a click handler work out which contact to remove from the
        // clicked view alone.
        setTag(choosable.getChoosableId());
        avatar.displayImage(choosable, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
        ((TextView) findViewById(R.id.name)).setText(choosable.getName());
    }

    /**
     * inflate with a non-null parent returns that parent, so root is this chip. A tap anywhere on
     * the chip fires the listener, not only a tap on closeButton.
     */
    public final void setOnCloseClickListener(View.OnClickListener clickListener) {
        root.setOnClickListener(clickListener);
    }

}
