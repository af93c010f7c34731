/*
 * Ties image loading and the selection listeners to the message list's scroll state. When a fling
 * starts settling, it pauses the shared ImageLoader, raises the holder's imageLoaderPaused flag
 * and clears the selection in every listener. Any other state resumes loading, lowers the flag and
 * tells the listeners the selection changed.
 */
package com.cysavik.ui.fragment.chat;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.ui.helper.ChatSelectionListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class MessagesScrollListener extends RecyclerView.OnScrollListener {
    final ChatFragment chatFragment;

    MessagesScrollListener(ChatFragment fragment) {
        super();
        chatFragment = fragment;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Image loading is paused while the list is flinging
        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            // lastScrollTime marks the start of the settle, and the other branch resets it on idle
            // or drag.
            chatFragment.lastScrollTime = System.currentTimeMillis();
            ImageLoader.getInstance().pause();
            com.cysavik.ui.view.chat.bubble.ImageMessageHolder.imageLoaderPaused = true;
            Iterator iterator = chatFragment.selectionListeners.iterator();
            // Entries whose listener has been collected stay in the list; get returns null for
            // them and they are skipped.
            while (iterator.hasNext()) {
                WeakReference weakReference = (WeakReference) iterator.next();
                ChatSelectionListener listener = (ChatSelectionListener) weakReference.get();
                if (listener != null)
                    listener.onSelectionCleared();
            }
        } else {
            // Runs for both idle and dragging, so a drag that starts during a fling also resumes
            // loading at once.
            Iterator iterator = chatFragment.selectionListeners.iterator();
            new StringBuilder().append("actual scroll time is ").append(System.currentTimeMillis() - chatFragment.lastScrollTime);
            chatFragment.lastScrollTime = System.currentTimeMillis();
            ImageLoader.getInstance().resume();
            com.cysavik.ui.view.chat.bubble.ImageMessageHolder.imageLoaderPaused = false;
            while (iterator.hasNext()) {
                WeakReference weakReference = (WeakReference) iterator.next();
                ChatSelectionListener listener = (ChatSelectionListener) weakReference.get();
                // Runs on every non-settling change, so repeated idle events notify the listeners
                // again.
                if (listener != null)
                    listener.onSelectionChanged();
            }
        }
    }
}
