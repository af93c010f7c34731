/*
 * Queues outgoing message status changes (delivered, played, read) keyed by message internal id,
 * sends them to the server grouped by status and chat, and applies incoming status updates to
 * stored messages. Each public mark method schedules work through CysavikApp; that work merges the
 * change into the pending queue and calls run. run throttles, sends through markPendingMessages
 * and, on network failure, reschedules itself with a doubling delay. After a successful send the
 * status is saved locally, a MessageStatusEvent is posted and the items leave the queue. The
 * nested batch classes prepare messages on the caller's thread, updating local flags in the
 * database before the marker queues them.
 */
package com.cysavik.model.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.api.exception.NoNetworkException;
import com.cysavik.app.CysavikApp;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.enums.MessageStatus;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.exception.MessageForStatusNotExistsFatalException;
import com.cysavik.util.ChatItem;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ReceiptsHolder;

import de.greenrobot.dao.DaoException;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * The class is its own Runnable, so run can be rescheduled on the status scheduler, and every mark
 * path ends by calling run directly.
 */
public class MessageStatusMarker implements Runnable {
    public static final String TAG = "k";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile MessageStatusMarker instance;
    /**
     * Set from outside; when non-null, stories are reloaded after a single message is marked
     * played.
     */
    public StoryUpdatesManager listener;

    /**
     * Package-level entry point to cancelStatusNotifications, used by ReadMessagesBatch after it
     * updates tutor chat messages.
     */
    static void cancelNotifications() {
        cancelStatusNotifications();
    }

    /**
     * Milliseconds before the next retry. It starts at 1000, doubles after each failed pass and
     * returns to 1000 after a successful one, so three failures in a row wait 1000, 2000 and then
     * 4000 ms.
     */
    private long retryDelay = 1000;
    /**
     * Pending changes keyed by internal id, one entry per message; a newer status for a message
     * already queued is merged into its entry rather than added twice.
     */
    private LongSparseArray<ChatItem> pendingMessages = new LongSparseArray<>();
    private com.google.gson.JsonParser gson = new com.google.gson.JsonParser();
    /**
     * Time the last marking pass started.
     */
    private long lastRunTime;

    /**
     * Returns the shared instance, creating it on first use.
     *
     * @return The shared instance of this class
     */
    public static MessageStatusMarker getInstance() {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the second check stops two threads from both creating one.
        if (instance == null) {
            synchronized (MessageStatusMarker.class) {
                if (instance == null) {
                    instance = new MessageStatusMarker();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        boolean shouldScheduleNextRun = false;
        // Nothing pending means nothing to send and no reschedule, so run is cheap to call after
        // any mark operation.
        int needMarkSize = pendingMessages.size();
        new StringBuilder("start run needMarkSize = ").append(needMarkSize).append(" mRestartTime = ").append(retryDelay);

        if (needMarkSize > 0) {
            shouldScheduleNextRun = true;
            // Throttle: a network pass only happens if more than 500 ms have passed since the
            // previous pass started; otherwise the run stays scheduled and tries again after
            // retryDelay.
            boolean ok = (System.currentTimeMillis() - lastRunTime) > 500.0F;
            if (ok) {
                // ok is false only when some request hit NetworkFailException; other outcomes
                // count as success here.
                ok = markPendingMessages();
                if (ok) { // successful marking
                    retryDelay = 1000; // reset to the initial retry delay for the next failure case
                    shouldScheduleNextRun = false; // unschedule the next run
                } else { // failed to mark messages, the network request failed
                    retryDelay *= 2; // increase retry delay
                }
            }
        }

        // Reached with pending entries only when the pass was throttled or failed.
        if (shouldScheduleNextRun) {
            CysavikApp.getInstance().scheduleOnStatus(this, retryDelay, TimeUnit.MILLISECONDS);
        }

        new StringBuilder("after run mNeedMark.size() = ").append(pendingMessages.size());
    }

    // delivered -------------------------------------------------------------------------------------------------

    public final void markDelivered(@NonNull final Message message) {
        // The work is deferred to the app scheduler, and the same Message object is used when the
        // task runs.
        CysavikApp.getInstance().scheduleNow(() -> doMarkDelivered(message));
    }

    private void doMarkDelivered(Message message) {
        // Messages that need no delivered receipt are skipped, as is a status that would not
        // change, so run is only triggered by new work.
        if (!message.isDeliverableToServer()) return;
        if (!changeMessageStatus(message, MessageStatus.DELIVERED)) return;
        run();
    }

    // played ----------------------------------------------------------------------------------------------------

    public final void markPlayed(@NonNull final Message message) {
        CysavikApp.getInstance().scheduleNow(() -> doMarkPlayed(message));
    }

    private void doMarkPlayed(Message message) {
        if (!message.isPlayableToServer()) return;
        if (!changeMessageStatus(message, MessageStatus.PLAYED)) return;

        try {
            // Played is also recorded locally and written at once; a DaoException is reported but
            // does not undo the change, which is already queued for the server.
            message.setLocalPlayed();
            message.update();
        } catch (DaoException e) {
            CysavikApp.reportRuntimeError(e);
        }

        // Read through getInstance, which is this same object whenever the marker was obtained
        // from getInstance.
        StoryUpdatesManager manager = MessageStatusMarker.getInstance().listener;
        if (manager != null) manager.reloadStories();

        run();
    }

    // delivered batch -------------------------------------------------------------------------------------------

    public final void markDeliveredBatch(@Nullable final List<Message> messages) {
        if (messages == null || messages.isEmpty()) return;
        // Copies the list so that changes the caller makes after this call do not affect the
        // scheduled work.
        final List<Message> copy = new ArrayList<>(messages);
        CysavikApp.getInstance().scheduleNow(() -> doMarkDeliveredBatch(copy));
    }

    private void doMarkDeliveredBatch(List messages) {
        List<Message> deliverableMessages = new LinkedList<>();
        // The list arrives untyped, so each element is cast to Message.
        for (Object x : messages) {
            Message message = (Message) x;
            if (message.isDeliverableToServer()) {
                deliverableMessages.add(message);
            }
        }
        if (deliverableMessages.isEmpty()) return;
        for (Message x : deliverableMessages) {
            // Per-message results are ignored; a single run covers the whole batch.
            changeMessageStatus(x, MessageStatus.DELIVERED);
        }
        run();
    }

    // change status ---------------------------------------------------------------------------------------------

    private boolean changeMessageStatus(Message message, MessageStatus statusToChange) {
        // The queued item is preferred over the fresh message, so a second change for the same
        // message updates one entry. If changeStatus reports no change, nothing is stored and
        // false tells the caller to skip run.
        ChatItem chatItem = pendingMessages.get(message.getInternalId());
        ChatItem item = chatItem != null ? chatItem : message;
        boolean changed = item.changeStatus(statusToChange);
        if (!changed) return false;
        pendingMessages.put(message.getInternalId(), item);
        return true;
    }

    // read ------------------------------------------------------------------------------------------------------

    public final void markReadBatch(
            @Nullable final ReadMessagesBatch batch
    ) {
        if (batch == null) return;
        boolean needForceSend = false;
        if (!batch.systemMessages.isEmpty()) needForceSend = true;
        if (!batch.readMessages.isEmpty()) needForceSend = true;
        // Work is only scheduled if the batch has system receipts or read messages to process.
        if (!needForceSend) return;

        CysavikApp.getInstance().scheduleNow(() -> applyReadBatch(batch));
    }

    private void applyReadBatch(final ReadMessagesBatch batch) {
        boolean notificationsCanceled = false;
        // System receipts are saved as read locally with the batch time and are not queued for the
        // server.
        Set<ReceiptsHolder> coolReceipts = batch.systemMessages;
        if (coolReceipts.size() != 0) {
            long time = batch.readTime;
            saveStatus(coolReceipts, MessageStatus.READ, time);
            // Notifications are cancelled at most once per batch, whichever list is handled first.
            cancelStatusNotifications();
            notificationsCanceled = true;
        }

        ArrayList<ChatItem> needMarkMessages = batch.readMessages;
        if (needMarkMessages.size() != 0) {
            if (!notificationsCanceled) cancelStatusNotifications();
            // Merges into the queue: a new message is added, while one already pending gets the
            // new status applied to its existing entry.
            for (ChatItem chatItem : needMarkMessages) {
                ChatItem oldItem = pendingMessages.get(chatItem.getInternalId());
                if (oldItem == null) {
                    pendingMessages.put(chatItem.getInternalId(), chatItem);
                } else {
                    oldItem.changeStatus(chatItem.getStatusToChange());
                }
            }
        }
        // Called even when only system receipts were saved; with nothing pending, run does
        // nothing.
        run();
    }

    // played<server> --------------------------------------------------------------------------------------------

    public final void markPlayedBatch(
            @Nullable PlayedMessagesBatch batch
    ) {
        if (batch == null) return;
        // The list is taken before scheduling, so the task uses this list even if the batch object
        // is prepared again later.
        final ArrayList<ChatItem> statusChanged = batch.statusChanged;
        if (statusChanged.isEmpty()) return;

        CysavikApp.getInstance().scheduleNow(() -> applyStatusChanges(statusChanged));
    }

    /** Gives freshly loaded messages the status changes still queued for them. */
    public final void applyStatusChanges(List<Message> messages) {
        // For messages loaded from storage, this copies the status still waiting to be sent, so
        // they reflect it before the server confirms. It does not change the queue itself.
        for (Message message : messages) {
            ChatItem pending = pendingMessages.get(message.getInternalId());
            if (pending != null && pending.getStatusToChange() != null) {
                message.changeStatus(pending.getStatusToChange());
            }
        }
    }

    /**
     * Same merge rule as read messages: a new entry is added, or the pending entry takes the new
     * status.
     */
    private void applyStatusChanges(ArrayList<ChatItem> statusChanged) {
        if (statusChanged.size() == 0) return;
        for (ChatItem chatItem : statusChanged) {
            ChatItem oldItem = pendingMessages.get(chatItem.getInternalId());
            if (oldItem == null) {
                pendingMessages.put(chatItem.getInternalId(), chatItem);
            } else {
                oldItem.changeStatus(chatItem.getStatusToChange());
            }
        }
        run();
    }

    /**
     * Cancels the chat message notifications and resets the unread counter for them.
     */
    private static void cancelStatusNotifications() {
        // Both notification ids are cancelled, and the unread counter is reset for the first of
        // them.
        NotificationManager manager = (NotificationManager) CysavikApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1000);
        manager.cancel(1005);

        CysavikApp.getInstance().resetUnread(1000);
    }

    private boolean markPendingMessages() {
        new StringBuilder("startMarkerBgWorker mNeedMark.size() = ").append(pendingMessages.size());

        // Stamped before any request, this time is both the throttle reference in run and the
        // status time saved for every message sent in this pass.
        lastRunTime = System.currentTimeMillis();

        // Groups pending items by status, then by chat. For example, A and B in chat 7 waiting for
        // READ and C in chat 9 waiting for DELIVERED give READ mapped to chat 7 with A and B, and
        // DELIVERED mapped to chat 9 with C, which means two requests.
        Map<MessageStatus, LongSparseArray<ChatStatusBatch>> map = new HashMap<>();
        for (int index = 0; index < pendingMessages.size(); ++index) {
            long key = pendingMessages.keyAt(index);
            ChatItem item = pendingMessages.get(key);
            Long chatId = item.getChat();
            LongSparseArray<ChatStatusBatch> chatItems = map.get(item.getStatusToChange());
            if (chatItems == null) {
                chatItems = new LongSparseArray<>();
                map.put(item.getStatusToChange(), chatItems);
            }
            ChatStatusBatch chatStatusBatch = chatItems.get(chatId);
            if (chatStatusBatch == null) {
                chatStatusBatch = new ChatStatusBatch();
                chatItems.put(chatId, chatStatusBatch);
            }
            // The request carries getId, while the queue is keyed by internal id.
            chatStatusBatch.ids.add(new com.google.gson.JsonPrimitive(item.getId()));
            chatStatusBatch.messages.add(item);
        }

        boolean ok = true;

        // Each messages subset with the same status are sent to the server for marking.
        for (Map.Entry<MessageStatus, LongSparseArray<ChatStatusBatch>> entry : map.entrySet()) {
            LongSparseArray<ChatStatusBatch> messages = entry.getValue();
            MessageStatus status = entry.getKey();
            com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();

            // Checking if there's anything to change.
            boolean hasMessages = false;
            for (int i = 0; i < messages.size(); i++) {
                long chatId = messages.keyAt(i);
                ChatStatusBatch batch = messages.get(chatId);
                Collection<ChatItem> chatItems = batch.messages;
                if (!chatItems.isEmpty()) {
                    // Tutor chat items are dropped from the queue without being sent.
                    if (Chat.isTutorChat(chatId)) {
                        removePending(chatItems);
                    } else {
                        jsonObject.add(String.valueOf(chatId), batch.ids);
                        hasMessages = true;
                    }
                }
            }
            // A status group made only of tutor chats sends no request.
            if (!hasMessages) continue;

            try {
                // Sending a message status update to the server.
                new StringBuilder("markMessages chats = ").append(jsonObject);
                // One request per status, whose JSON maps each chat id string to that chat's array
                // of message ids.
                ApiService.getInstance().markMessagesStatus(jsonObject, status);

                // Updating statuses for all the message according to the operation performed.
                for (int i = 0; i < messages.size(); i++) {
                    long chatId = messages.keyAt(i);
                    ChatStatusBatch batch = messages.get(chatId);
                    Collection<ChatItem> chatItems = batch.messages;
                    if (!chatItems.isEmpty()) {
                        // Only after the request returns normally are the statuses saved with
                        // lastRunTime and the items removed from the queue.
                        saveStatus(new ArrayList(chatItems), status, lastRunTime);
                        removePending(chatItems);
                    }
                }
            } catch (NoNetworkException ignored) {
                new StringBuilder("NoNetworkException mNeedMark.size() = ").append(pendingMessages.size());
            } catch (NetworkFailException ignored) {
                new StringBuilder("NetworkFailException mNeedMark.size() = ").append(pendingMessages.size());
                ok = false;
            } catch (ApiException e) {
                CysavikApp.reportRuntimeError(new CustomRuntimeException("messageStatus = " + status + ", my userId = " + CurrentUser.getCurrentUserId(), e));
                new StringBuilder("ApiException mNeedMark.size() = ").append(pendingMessages.size());
            }
        }
        // When one group fails, groups already sent stay removed and only the failed group remains
        // for the retry.
        return ok;
    }

    private void removePending(Collection<ChatItem> chatItems) {
        // Removal uses internal ids, matching the keys the items were queued under.
        for (ChatItem chatItem : chatItems) {
            pendingMessages.remove(chatItem.getInternalId());
        }
    }

    /**
     * Saves the status to messages in the local database.
     * @param receiptsWithStatuses list of messages for which the status should be saved
     * @param statusToSave the new status for the messages in the list
     * @param timeToSet a timestamp to be saved as the status change time
     * */
    private static void saveStatus(
            @NonNull Collection<ReceiptsHolder> receiptsWithStatuses,
            MessageStatus statusToSave,
            long timeToSet
    ) {
        new StringBuilder("saveStatus ").append(receiptsWithStatuses.toString()).append(" messageStatus = ").append(statusToSave);
        // An empty collection returns before any database write or event.
        if (receiptsWithStatuses.isEmpty()) return;

        statusToSave.addStatusToMessages(receiptsWithStatuses, timeToSet);
        // The event lets subscribers update their view of these receipts after the local save.
        EventBus.getDefault().post(new Event.MessageStatusEvent(statusToSave, receiptsWithStatuses));
    }

    /**
     * Parses the IDs of the messages whose status changed and applies the new status to the stored messages.
     * @param messagesStr string array with message IDs
     * @param jsonParams parameters relevant to this type of status update, corresponding to message IDs in messagesStr
     * @param messageStatus the new status for messages with IDs in messagesStr
     * **/
    public final void handleReceivedStatuses(CharSequence messagesStr, String jsonParams, MessageStatus messageStatus) {
        new StringBuilder("handleReceivedStatuses messageStatus = ").append(messageStatus).append(" messagesStr = ").append(messagesStr);
        // Runs on the common pool rather than the scheduler the mark methods use.
        CysavikApp.getInstance().executeOnCommonPool(() -> processReceivedStatuses(messagesStr, jsonParams, messageStatus));
    }

    private void processReceivedStatuses(CharSequence messagesStr, String jsonParams, MessageStatus messageStatus) {
        try {
            // Expects a JSON array of string ids; a null or malformed input throws, and the
            // exception is caught and reported below.
            JSONArray array = new JSONArray(messagesStr.toString());
            ArrayList<String> messagesIds = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                messagesIds.add(array.getString(i));
            }

            // Loads every stored message whose id appears in the array; ids with no stored message
            // are simply left out.
            List messages = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Id.in(messagesIds)).list();
            // If none of the ids match a stored message, this is reported and the update is
            // dropped.
            if (messages.isEmpty()) {
                CysavikApp.reportRuntimeError(new MessageForStatusNotExistsFatalException("message for status not exists"));
                return;
            }
            // The status type applies the update using its own parameters parsed from jsonParams.
            messageStatus.prepare(new ArrayList<ReceiptsHolder>(messages), com.google.gson.JsonParser.parseString(jsonParams));

        } catch (Exception e) {
            CysavikApp.reportRuntimeError(e);
        }
    }

    /**
     * Filled by prepare on the caller's thread; markPlayedBatch reads only statusChanged from it.
     */
    public static final class PlayedMessagesBatch {
        private long timestamp;
        ArrayList<ChatItem> statusChanged;
        private ArrayList<Message> toUpdate;

        @Nullable
        public final PlayedMessagesBatch prepare(List<Message> messages) {
            // An empty list yields null, which markPlayedBatch treats as nothing to do.
            if (messages.isEmpty()) return null;
            statusChanged = new ArrayList<>();
            toUpdate = new ArrayList<>();
            timestamp = System.currentTimeMillis();

            Iterator<Message> iter = messages.iterator();
            while (iter.hasNext()) {
                Message message = iter.next();

                // Messages that need no played receipt are skipped entirely.
                if (!message.isPlayableToServer()) {
                    continue;
                }

                // Only messages whose status actually changed are queued for the server.
                if (message.changeStatus(MessageStatus.PLAYED)) {
                    statusChanged.add(message);
                }
                // The local played flag is set independently of the server status, so a message
                // can be updated locally without being queued.
                if (!message.isLocalPlayed()) {
                    message.setLocalPlayed();
                    toUpdate.add(message);
                }
            }
            if (!toUpdate.isEmpty()) {
                try {
                    // All local flag changes are written in one transaction; a DaoException is
                    // reported and the batch is still returned.
                    Message.updateInTx(toUpdate);
                } catch (DaoException e) {
                    CysavikApp.reportRuntimeError(e);
                }
            }

            return this;
        }
    }

    /**
     * Filled by prepare on the caller's thread: system receipts, messages to mark read on the
     * server, and the shared read time.
     */
    public static final class ReadMessagesBatch {
        Set<ReceiptsHolder> systemMessages;
        ArrayList<ChatItem> readMessages;
        long readTime;
        private ArrayList<Message> toUpdate;

        @Nullable
        public final ReadMessagesBatch prepare(List<Message> messages, @Nullable Chat chat) {
            // An empty list yields null, which markReadBatch treats as nothing to do.
            if (messages.isEmpty()) return null;
            systemMessages = new HashSet<>();
            readMessages = new ArrayList<>();
            toUpdate = new ArrayList<>();
            readTime = System.currentTimeMillis(); // preserve the timestamp so it can be used for batch.
            boolean tutorMessage = false;

            Iterator<Message> iter = messages.iterator();
            while (iter.hasNext()) {
                Message message = iter.next();
                // The user's own messages and ones the server already has as read are skipped.
                if (message.getIs_mine()) continue;
                if (message.isServerRead()) continue;

                // Tutor chat messages only get a local special read time and a database write;
                // they never reach the server queue.
                if (Chat.isTutorChat(message.getChat())) {
                    tutorMessage = true;
                    message.setSpecialRead(readTime);
                    toUpdate.add(message);
                    continue;
                }

                String type = message.getType();
                // System messages go to a set that applyReadBatch saves locally; the set also
                // drops duplicates.
                if ("system".equals(type)) {
                    systemMessages.add(message);
                } else {
                    // Other messages are queued only if their status actually changes to READ.
                    if (message.changeStatus(MessageStatus.READ)) {
                        readMessages.add(message);
                    }
                }
                // The local read flag is set once and the message is added for the single write
                // below.
                if (!message.isLocalRead()) {
                    message.setLocalRead();
                    toUpdate.add(message);
                }
            }

            // The chat and badge updates below only happen when some message was written.
            if (!toUpdate.isEmpty()) {
                try {
                    Message.updateInTx(toUpdate);
                } catch (DaoException e) {
                    CysavikApp.reportRuntimeError(e);
                }

                // Notifications are cancelled here when a tutor chat message was read.
                if (tutorMessage) {
                    Message incentive = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                            .where(MessageDao.Properties.Type.eq("profile_incentive"))
                            .limit(1).unique();
                    if (incentive != null && toUpdate.contains(incentive)) {
                    }
                    cancelNotifications();
                }
                // Only a chat already held by the repository is updated: it takes the last message
                // from the given chat, a read change event is posted and the unread badge is
                // refreshed.
                if (chat != null) {
                    ChatRepository chatRepository = ChatRepository.getInstance();
                    Chat oldChat = chatRepository.getChatMap().get(chat.getId());
                    if (oldChat == null) {
                        chat = Chat.getChat(chat.getId());
                    }
                    if (oldChat != null) {
                        oldChat.setLastMessageWithoutCheck(chat.getLastMessage());
                        chatRepository.postChatEvent(new Event.ChatChangeEvent(oldChat, ChatChangeEventType.CHANGE_READ_MESSAGE));
                        CysavikApp.getInstance().updateUnreadBadge();
                    }
                }
            }
            return this;
        }
    }

    private static final class ChatStatusBatch {
        /**
         * ids holds the server ids for the request JSON, while messages holds the matching items
         * for saving and removal after success.
         */
        com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
        Collection<ChatItem> messages = new HashSet<>();
    }
}
