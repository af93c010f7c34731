package com.cysavik.util.selection;

import android.view.View;

import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.ui.view.chat.bubble.MessageViewHolder;
import com.cysavik.ui.view.chat.messagetype.BaseMessageViewHolder;

/**
 * A message row that can be part of a multi-selection. The selection controller checks and
 * unchecks it; whether it may be selected at all is set from outside. The look hooks (avatar,
 * forwarded mark, info row) do nothing unless a row overrides them.
 */
public abstract class SelectableViewHolder extends BaseMessageViewHolder {
    protected final ActionModeListener selectionListener;

    public SelectableViewHolder(View itemView, ActionModeListener selectionListener) {
        super(itemView);
        this.selectionListener = selectionListener;
    }

    public abstract void setChecked(boolean checked);

    public abstract void setActivated(boolean activated);

    public abstract void setSelectable(boolean selectable);

    public void setAvatarHighlighted(boolean highlighted) {
    }

    public void setForwarded(boolean forwarded) {
    }

    public void setAvatarVisible(boolean visible) {
    }

    public void registerPosition(MessageInfoAnimator.PositionTracker<MessageViewHolder> tracker) {
    }
}
