/*
 * Base class for chat message row holders. Subclasses must implement bind. Listener, position
 * tracker, selection, expansion, loading and highlight hooks default to doing nothing, so each
 * message type overrides only the ones it needs. The message field holds the bound message for
 * subclasses to read.
 */
package com.cysavik.ui.view.chat.messagetype;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.database2.Message;
import com.cysavik.ui.adapter.listeners.MessageUserListener;
import com.cysavik.ui.view.chat.bubble.MessageViewHolder;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;

public abstract class BaseMessageViewHolder extends RecyclerView.ViewHolder {
    public Message message;

    public BaseMessageViewHolder(View itemView) {
        super(itemView);
    }

    public void onRebind() {
    }

    public abstract void bind(final Message message, int highlight, boolean isActive, boolean isSelected);

    public void setListener(final MessageUserListener listener) {
    }

    public void setPositionTracker(final MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker) {
    }

    public void setSelected(boolean selected) {
    }

    public void setExpanded(boolean expanded) {

    }

    public void setLoading(boolean loading) {

    }

    public void setHighlighted(boolean highlighted) {
    }
}
