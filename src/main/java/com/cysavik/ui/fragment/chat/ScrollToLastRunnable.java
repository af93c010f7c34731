/*
 * Jumps the message list straight to its last row, at the adapter's item count minus one, with no
 * animation.
 */
package com.cysavik.ui.fragment.chat;

final class ScrollToLastRunnable implements Runnable {
    final ChatFragment fragment;

    ScrollToLastRunnable(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final void run() {
        fragment.messagesList.scrollToPosition(fragment.messagesAdapter.getItemCount() - 1);
    }
}
