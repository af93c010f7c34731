/*
 * Pulls every message the server reports since the last stored server timestamp, groups the
 * messages by chat and hands each group to MessageLoader.prepareMessages. doInBackground calls
 * syncMessages, which fetches, merges and groups the messages and then calls collectChats.
 * Starting the task and running the sync each pass their own 5000 ms AppUtils throttle. The stored
 * server time is advanced as soon as a page arrives. At the end of a normal run the app-wide
 * chatSyncTask reference is cleared under chatSyncLock.
 */
package com.cysavik.asynctask.chat;

import com.cysavik.api.ApiService;
import com.cysavik.api.response.MessagePage;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.model.chat.messages.MessageLoader;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.ChatListFragment;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ChatSyncTask extends CysavikAsyncTask {

    private final boolean forceSync;
    /**
     * Maps chat id to that chat's messages; syncMessages fills it and collectChats reads it.
     */
    private HashMap<Long, List<Message>> messagesByChat = new HashMap<>();
    private ArrayList<Chat> chats;
    private WeakReference<ChatListFragment> resultSink;
    private boolean notifyUsers;

    public ChatSyncTask(boolean _forceSync, boolean notifyUsers) {
        forceSync = _forceSync;
        this.notifyUsers = notifyUsers;
        resultSink = new WeakReference<>(null);
    }

    /**
     * Starts a non-forced sync unless it is throttled or the stored boolean is true, which is its
     * default when unset; only a forced sync sets that boolean to false.
     */
    public static void startIfNeeded() {
        if(!AppUtils.isAllowedByThrottle("9sd8f79a87df987798d7b98f9d87g", 5000)) return;
        final TinyDbWrap pref = TinyDbWrap.TinyDbHolder.getInstance();
        if (pref.getBoolean("jhh6533fklldsewq", true)) return;
        new ChatSyncTask(false, false).executeOnAppExecutor(new Void[0]);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return syncMessages();
    }

    private Boolean syncMessages() {
        if(!AppUtils.isAllowedByThrottle("jh4g6jgfhf897gh897fgh789", 5000)) return false;

        chats = new ArrayList<>();
        final String LAST_UPDATE_SERVER_TIMESTAMP_KEY = "9a8sdf987sd9f8asd11";
        double since = TinyDbWrap.TinyDbHolder.getInstance().getDouble(LAST_UPDATE_SERVER_TIMESTAMP_KEY);
        // no stored timestamp yet: sync the last 24 hours (in seconds)
        if (0 == since) {
            since = (System.currentTimeMillis() - 86400000L) / 1000L;
        }

        boolean status = false;
        try {
            final MessagePage messagesPage = ApiService.getInstance().getAllMessages(since);
            if (messagesPage == null) return false;
            // The new server time is saved before the messages are processed, so a later
            // processing failure does not widen the next request window.
            TinyDbWrap.TinyDbHolder.getInstance().putDouble(LAST_UPDATE_SERVER_TIMESTAMP_KEY, messagesPage.serverTime);
            TinyDbWrap.TinyDbHolder.getInstance().setLastSyncTime(System.currentTimeMillis());

            List<Message> results = messagesPage.results;
            List<Message> updates = messagesPage.updates;
            boolean result_is_null_or_empty = results == null || results.isEmpty();
            boolean updates_is_null_or_empty = updates == null || updates.isEmpty();
            // When both lists have entries, updates not already in results (by Message.equals) are
            // appended; when only updates has entries it replaces results; when both are empty the
            // method returns false before the chatSyncTask reset below.
            if (!result_is_null_or_empty) {
                if (!updates_is_null_or_empty) {
                    for (Message m : updates) {
                        if (!results.contains(m)) {
                            results.add(m);
                        }
                    }
                }
            } else if (!updates_is_null_or_empty){
                results = updates;
            } else {
                return false;
            }
            // Each chat's list ends up in the reverse of page order; for example, page [A, B, C]
            // all in chat 7 gives {7: [C, B, A]}.
            Collections.reverse(results);
            for (Message message : results) {
                Long chatId = message.getChat();
                List<Message> list = messagesByChat.get(chatId);
                if (list == null) {
                    list = new ArrayList<>();
                    messagesByChat.put(chatId, list);
                }
                list.add(message);
            }

            // Only a forced sync clears the flag checked by startIfNeeded, which lets later
            // automatic syncs run.
            if(forceSync){
                TinyDbWrap.TinyDbHolder.getInstance().putBoolean("jhh6533fklldsewq", false);
            }

            new StringBuilder("count = ").append(messagesPage.count);
            // Any exception while fetching, storing or grouping is reported, and the method
            // returns false.
            status = collectChats();

        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            status = false;
        }

        CysavikApp app = CysavikApp.getInstance();
        synchronized (app.chatSyncLock) {
            app.chatSyncTask = null;
        }
        return status;
    }

    /**
     * Every group holds at least one message, so get(0) is safe and yields the group's chat id. A
     * chat is kept only when it exists locally and prepareMessages returns a non-empty list. A
     * failing group is reported and the loop goes on, but the result becomes false.
     */
    private boolean collectChats(){
        boolean allProcessed = true;
        for (List<Message> messages : messagesByChat.values()) {
            try {
                Chat chat = Chat.getChatWithUsers(messages.get(0).getChat());
                List<Message> messageList = MessageLoader.prepareMessages(messages, forceSync, true, this.notifyUsers).messages;
                if (messageList != null && !messageList.isEmpty() && chat != null) {
                    chats.add(chat);
                }
            }catch (Exception ex){
                CysavikApp.reportNonFatal(ex);
                allProcessed = false;
            }
        }
        return allProcessed;
    }

    @Override
    protected void onPostExecute(Object o) {

    }
}
