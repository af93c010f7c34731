/*
 * Refreshes the chat user list of a ChatUsersFragment when the task completes. onPostExecute
 * treats its result as a list of chats, hands it to the fragment's adapter and redraws the list,
 * or shows a generic error when the result is null.
 */
package com.cysavik.asynctask;

import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.chat.ChatUsersFragment;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ChatListUpdateTask extends CysavikAsyncTask {

    private WeakReference<ChatUsersFragment> fragmentRef;

    public ChatListUpdateTask(ChatUsersFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        List uploadedChats = (List) result;
        super.onPostExecute(uploadedChats);
        // The fragment is held weakly, so it is touched only while it is still alive, added and
        // bound to a chat activity; the reference is cleared afterwards in every case.
        if (fragmentRef.get() != null) {
            ChatUsersFragment fragment = fragmentRef.get();
            if (fragment.chatActivity != null && fragment.isAdded()) {
                if (uploadedChats != null) {
                    fragment.adapter.setUsers(uploadedChats);
                    fragment.adapter.notifyDataSetChanged();
                } else {
                    MessageHelper.showSomethingWrong();
                }
            }
        }
        fragmentRef.clear();
    }

}
