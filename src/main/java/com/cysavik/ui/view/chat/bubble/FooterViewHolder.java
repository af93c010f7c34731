/*
 * Row holder for the chat list footer. It keeps a reference to the footer view, and bind ignores
 * every argument, so the row shows only what its layout holds.
 */
package com.cysavik.ui.view.chat.bubble;

import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.messagetype.BaseMessageViewHolder;

public final class FooterViewHolder extends BaseMessageViewHolder {

    public final View footerView;

    public FooterViewHolder(View itemView) {
        super(itemView);

        footerView = itemView.findViewById(R.id.footer);
    }

    @Override
    public void bind(Message message, int progress, boolean forwarded, boolean avatarVisible) { }

}
