package com.cysavik.ui.view.chat.listitems;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.app.CysavikApp;
import com.cysavik.ui.adapter.chat.ChatListSource;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.chat.GroupChatMenuItem;

public final class ToolbarButtonHolder extends ActionHolder {

    private CustomImageView icon;
    private final Drawable defaultBackground;
    private final ColorStateList defaultTextColors;

    public ToolbarButtonHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        defaultBackground = container.getBackground();
        defaultTextColors = text.getTextColors();
    }

    @Override
    public void bind(ChatListSource source, int position) {
        // The item must not be null, since bindItem dereferences it.
        GroupChatMenuItem item = source.getChatItem(position);

        bindItem(item);
    }

    /**
     * Background and text color are resource ids. They are applied only when they differ from
     * second_toolbar_color and white; those two values restore the view's own colors, so a
     * recycled view does not keep colors from a previous item.
     */
    public void bindItem(GroupChatMenuItem item) {
        text.setText(item.title);
        icon.setImageResource(item.iconRes);
        itemView.setOnClickListener(item.getClickListener());
        if (item.backgroundColor != com.cysavik.cnsn.R.color.second_toolbar_color) {
            container.setBackgroundColor(CysavikApp.getInstance().getResources().getColor(item.backgroundColor));
        } else {
            container.setBackground(defaultBackground);
        }
        if (item.textColor != com.cysavik.cnsn.R.color.white) {
            text.setTextColor(CysavikApp.getInstance().getResources().getColor(item.textColor));
        } else {
            text.setTextColor(defaultTextColors);
        }
    }

}
