/*
 * Base entry for chat menu lists: holds a public title and an optional click listener, and each
 * subclass renders itself into a RecyclerView holder through bind.
 */
package com.cysavik.ui.view.chat;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ChatItem {
    public String title;

    @Nullable
    protected View.OnClickListener clickListener;

    public ChatItem(String title, @Nullable View.OnClickListener clickListener) {
        this.title = title;
        this.clickListener = clickListener;
    }

    @Nullable
    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public abstract void bind(RecyclerView.ViewHolder holder);
}
