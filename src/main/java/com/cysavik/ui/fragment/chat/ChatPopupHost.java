/*
 * Supplies a popup with the chat container to draw into, no text and a zero delay. On dismissal it
 * stores a boolean flag as true in the shared preference wrapper.
 */
package com.cysavik.ui.fragment.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.popup.CustomPopup;

final class ChatPopupHost implements CustomPopup.PopupHost {
    final ChatFragment fragment;
    final ViewGroup container;

    ChatPopupHost(ChatFragment frag, ViewGroup cont) {
        fragment = frag;
        container = cont;
    }

    @NonNull
    @Override
    public final ViewGroup getContainer() {
        return container;
    }

    @Nullable
    @Override
    public final String getText() {
        return null;
    }

    @Override
    public final long getDelay() {
        return 0L;
    }

    @Override
    public final void onDismiss() {
        // True is written on every dismissal, so repeated dismissals leave the same stored value.
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("asdpasioj4f3nef021", true);
    }
}
