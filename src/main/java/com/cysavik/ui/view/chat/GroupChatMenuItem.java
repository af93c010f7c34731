/*
 * Toolbar-style chat menu entry. Its public colour and icon resource ids default to the second
 * toolbar colour, white text and the group icon, and can be changed before binding. bind hands the
 * item to a ToolbarButtonHolder, so any other holder type throws ClassCastException.
 */
package com.cysavik.ui.view.chat;

import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.chat.listitems.ToolbarButtonHolder;

public final class GroupChatMenuItem extends ChatItem {
    @ColorRes
    public int backgroundColor = R.color.second_toolbar_color;
    @ColorRes
    public int textColor = R.color.white;
    public int iconRes = R.drawable.createchat_group_icon;

    public GroupChatMenuItem(String title, View.OnClickListener clickListener) {
        super(title, clickListener);
    }

    @Override
    public final View.OnClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public final void bind(RecyclerView.ViewHolder holder) {
        ((ToolbarButtonHolder) holder).bindItem(this);
    }
}
