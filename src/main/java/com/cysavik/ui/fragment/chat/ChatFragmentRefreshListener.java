/*
 * Pull-to-refresh handler that asks for the next older page of messages in the current chat.
 * Tutorial and tutor chats get no load; their spinner is turned off at once.
 */
package com.cysavik.ui.fragment.chat;

import android.support.v4.widget.SwipeRefreshLayout;

import com.cysavik.database2.Chat;

import java.lang.ref.WeakReference;

final class ChatFragmentRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final ChatFragment fragment;

    ChatFragmentRefreshListener(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onRefresh() {
        Chat ch = fragment.getCurrentChat();
        if (ch == null) {
            return;
        }

        fragment.swipeRefresh.setRefreshing(true);

        if (!fragment.isTutorial && !ch.isTutorChat ()) {
            fragment.selection.getSelectedItems();

            // An open selection is cleared and the action mode closed before older rows are loaded
            // into the list.
            if (fragment.selection.getSelectedItems().size() > 0) {
                fragment.selection.clearSelection();
                fragment.chatActivity.finishActionMode();
            }

            //request for messages tail
            fragment.fragmentHolder.fragmentRef = new WeakReference<>(fragment);
            // pageCount is pre-incremented, so the stored count already names the page being
            // requested when the load starts.
            fragment.loadMessagesPage(fragment.chatId, ++fragment.pageCount);
        } else {
            fragment.swipeRefresh.setRefreshing(false);
        }
    }
}
