package com.cysavik.ui.adapter.chat;

import android.os.Parcelable;

import com.cysavik.ui.view.avatar.AvatarView;

/**
 * An entry that can be picked in a choose list (a user or a chat). The id keys the checked state
 * and the chip of the chosen entry; a stub entry is the invite row at the end of the list. Chosen
 * entries are kept across a restart of the screen, so they are Parcelable.
 */
public interface Choosable extends AvatarView.AvatarSource, Parcelable {
    Long getChoosableId();

    boolean isStub();

    String getName();
}
