package com.cysavik.ui.adapter.chat;

import com.cysavik.ui.view.avatar.AvatarView;

/**
 * An entry that can be picked in a choose list (a user or a chat). The id keys the checked state
 * and the chip of the chosen entry; a stub entry is the invite row at the end of the list.
 */
public interface Choosable extends AvatarView.AvatarSource {
    Long getChoosableId();

    boolean isStub();

    String getName();
}
