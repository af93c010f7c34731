/*
 * Keeps one chat's messages in memory for display, filling messageList from the local database in
 * pages of 50 and falling back to the server when the database has nothing older. Server pages are
 * fetched on the common pool, run through MessageProcessor and reported on the main thread to a
 * weakly held listener, so set listener before loading. messageList is shared with callers through
 * getMessageList and is kept oldest-first. Static helpers push batched read, delivered and played
 * statuses and query the newest stored messages.
 */
package com.cysavik.model.chat.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.response.PagedResponse;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.MessageFetchRunnable;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatBase;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.model.chat.MessageProcessor;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.util.ChatMessageList;
import com.cysavik.util.ProgressObserver;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MessageLoader {

  /**
   * Ordered oldest first, because each database page is reversed before it is added; every direct
   * change to items here follows a call to ChatMessageList.checkModification().
   */
  final protected ChatMessageList messageList = new ChatMessageList();
  public static final String TAG = "a";
  private ApiService apiClient;
  /**
   * Held weakly so the loader does not keep a screen alive; every callback first checks that the
   * referent still exists.
   */
  public WeakReference<MessageListener> listener;

  /**
   * Replaced by each server load, so it refers only to the most recent request.
   */
  public ProgressObserver<MessageResult> subscriber;

  public MessageLoader() {
    apiClient = ApiService.getInstance();
  }

  public final ChatMessageList getMessageList() {
    return this.messageList;
  }

  public final void clear() {
    messageList.clear();
  }

  /**
   * loadDirection 1 replaces the list with the newest cached page; any other value prepends the
   * cached page just older than the current first item. Returns the number of rows taken from the
   * database. A result of 0 in the older-page branch means a server fetch was started instead,
   * unless wasSendingMsgs already started one.
   */
  public final int loadMessages(long chatId, int loadDirection, final boolean wasSendingMsgs,
                                final boolean playSound) {
    new StringBuilder(" loadMessages ").append(chatId).append(" count = ").append(loadDirection);
    if (wasSendingMsgs) {
      // Fetches the latest 30 from the server in addition to the cache read below.
      loadMessagesAsync(chatId, null, 30, playSound);
    }
    List<Message> historyMessages = null;
    if (loadDirection == 1) {
      messageList.clear();
      // Newest 50 non-responded rows, queried descending and then reversed, so they are added
      // oldest first; this branch never notifies the listener or asks the server, even when it
      // finds nothing.
      historyMessages = new ArrayList<>(
          CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
              .where(MessageDao.Properties.Chat.eq(chatId),
                  MessageDao.Properties.Responded.eq(0))
              .orderDesc(MessageDao.Properties.Timestamp).limit(50).list());
      Collections.reverse(historyMessages);

      // Must run before the rows are added, because it removes incomplete action messages from
      // historyMessages.
      handleActionMessages(chatId, historyMessages);

      ChatMessageList.checkModification();
      messageList.items.addAll(historyMessages);

    } else {
      int i = 0;
      // With an empty list there is no anchor timestamp, historyMessages stays null and the server
      // fallback below runs.
      if (messageList.size() > 0) {

        historyMessages = new ArrayList<>(
            CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Chat.eq(chatId),
                    MessageDao.Properties.Timestamp.lt(messageList.get(0).getNotNullTimestamp()),
                    MessageDao.Properties.Responded.eq(0))
                .orderDesc(MessageDao.Properties.Timestamp).limit(50).list());

        if (historyMessages.size() > 0) {
          Collections.reverse(historyMessages);
          ChatMessageList.checkModification();
          messageList.items.addAll(0, historyMessages);
        }
      }

      i = historyMessages == null ? 0 : historyMessages.size();
      if (i == 0) {

        if (!wasSendingMsgs) {
          // Load the server history preceding the first sent message, or the latest history if none was sent
          boolean makeBefore = false;
          // Uses the first sent message in list order, the oldest one, as the anchor: a
          // millisecond timestamp of 1500000000123 becomes 1500000000.123 seconds for the request.
          for (int ii = 0; ii < messageList.size(); ii++) {
            if (messageList.get(ii).isSended()) {
              double timestamp = messageList.get(ii).getTimestamp();
              timestamp /= 1000.0;
              loadMessagesAsync(chatId, timestamp, 50, playSound);
              makeBefore = true;
              break;
            }
          }

          if (!makeBefore) {
            // No sent message is present, so the newest 50 are requested from the server.
            loadMessagesAsync(chatId, null, 50, playSound);
          }
        }

      } else {
        MessageListener listener = this.listener != null ? this.listener.get() : null;
        if (listener != null) {

          // Called synchronously on the caller's thread, unlike the server callbacks.
          listener.onMessagesLoaded(i);
        }
      }
    }

    return historyMessages != null ? historyMessages.size() : 0;
  }


  /**
   * Removes, in place, each "action" message whose action payload is still null, and queues a
   * MessageFetchRunnable per message on the common pool to fetch it again; those messages are
   * therefore missing from this page.
   */
  private static void handleActionMessages(long chatId, List<Message> historyMessages) {
    for (Iterator<Message> iterator = historyMessages.listIterator(); iterator.hasNext(); ) {
      Message message = iterator.next();
      if ("action".equals(message.getType()) && message.getAction() == null) {
        iterator.remove();
        MessageFetchRunnable command = new MessageFetchRunnable(chatId, message.getId(),
            false, true, false, message);
        CysavikApp.getInstance().executeOnCommonPool(command);
      }
    }
  }

  /**
   * fetchMessages runs on the common pool and its result is delivered on the main thread. A null
   * beforeTimestamp asks for the latest messages.
   */
  private void loadMessagesAsync(final long chatId, final Double beforeTimestamp, final int count,
                                 final boolean playSound) {
    subscriber = new ProgressObserver<MessageResult>() {
      @Override
      public final void onNext(@NonNull final MessageResult result) {
        MessageListener listener = MessageLoader.this.listener != null ? MessageLoader.this.listener.get() : null;
        if (listener != null) {
          listener.onMessagesLoaded(result.count);
        }
      }

      @Override
      public final void onError(@NonNull final Throwable exception) {
        MessageListener listener = MessageLoader.this.listener != null ? MessageLoader.this.listener.get() : null;
        if (listener != null) {
          final ApiResult<PagedResponse<Message>> result = new ApiResult<>();
          // The error is wrapped in an ApiResult because the listener's error callback takes that
          // type.
          result.setException((ApiException) exception);
          listener.onLoadError(result);
        }
      }
    };
    Flowable.<MessageResult>create(emitter -> MessageLoader.this.fetchMessages(chatId, count, beforeTimestamp, playSound, emitter), BackpressureStrategy.BUFFER)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
        .subscribe(this.subscriber);
  }

  public static void markChatUnread(@NonNull final Chat chat) {
    // Runs on the common pool. Despite the name, it sends the chat's server-unread messages,
    // including system ones, as a read batch.
    CysavikApp.getInstance().executeOnCommonPool(() -> {
      markUnreadMessages(chat);
    });
  }

  private static void markUnreadMessages(Chat chat) {
    List<Message> unreadMessages = Chat.getServerUnreadWithSystem(chat.getId());
    new StringBuilder("markUnreadMessages unreadMessages.size").append(unreadMessages.size());
    MessageStatusMarker.ReadMessagesBatch readMessagesBatch = new MessageStatusMarker.ReadMessagesBatch().prepare(unreadMessages, chat);
    // prepare may return null, in which case nothing is sent.
    if (readMessagesBatch != null) {
      MessageStatusMarker.getInstance().markReadBatch(readMessagesBatch);
    }
  }

  /**
   * Runs on the caller's thread, as do the other two markLocal methods below.
   */
  public static void markLocalDeliveredMessages() {
    List<Message> unreadMessages = ChatBase.getLocalDeliveredMessages();
    new StringBuilder("markLocalDeliveredMessages size = ").append(unreadMessages.size());
    MessageStatusMarker.getInstance().markDeliveredBatch(unreadMessages);
  }

  public static void markLocalReadMessages() {
    List<Message> unreadMessages = ChatBase.getLocalReadMessages();
    new StringBuilder("markLocalReadMessages size = ").append(unreadMessages.size());
    // A null chat is passed, so this batch is not tied to a single chat.
    MessageStatusMarker.ReadMessagesBatch readMessagesBatch = new MessageStatusMarker.ReadMessagesBatch().prepare(unreadMessages, null);
    MessageStatusMarker.getInstance().markReadBatch(readMessagesBatch);

  }

  public static void markLocalPlayedMessages() {
    List<Message> unreadMessages = ChatBase.getLocalPlayedMessages();
    new StringBuilder("markLocalPlayedMessages size = ").append(unreadMessages.size());
    MessageStatusMarker.PlayedMessagesBatch playedBatch = new MessageStatusMarker.PlayedMessagesBatch().prepare(unreadMessages);
    MessageStatusMarker.getInstance().markPlayedBatch(playedBatch);
  }

  /**
   * Reversed before processing, like the cache pages. The reported count is the number of messages
   * the server returned, not the number left after processing. A null or empty response still
   * emits a result with null messages and count 0, so the listener hears onMessagesLoaded(0).
   */
  private void fetchMessages(long chatId, int count, Double beforeTimestamp, boolean playSound, FlowableEmitter<MessageResult> emitter)
      throws Exception {
    try {
      List<Message> messages = null;
      try {
        messages = this.apiClient.getMessages(chatId, count, beforeTimestamp);

      } catch (ApiException e) {
        emitter.onError(e);
      }

      int size = messages == null ? 0 : messages.size();
      if (messages != null && size > 0) {
        Collections.reverse(messages);
        MessageResult result = prepareMessages(messages, true, playSound, true);
        result.count = size;

        emitter.onNext(result);

      } else {
        MessageResult result = new MessageResult(null);
        result.count = 0;
        emitter.onNext(result);
      }
    } catch (Exception e) {
      // Any other failure, including one raised during processing, reaches the observer as an
      // ApiException.
      emitter.onError(new ApiException(e));
    }
    emitter.onComplete();
  }

  /**
   * A null message is reported as a non-fatal error and otherwise ignored. The database row and
   * list entry are removed first. For the four media types, the file is removed later on the
   * common pool from the fields of the in-memory Message object.
   */
  public final void deleteMessage(@Nullable Message mMsg, boolean isFileDeleted) {
    if (mMsg == null) {
      CysavikApp.reportNonFatal(new NullPointerException("msg is null"));
      return;
    }
    mMsg.delete();
    ChatMessageList.checkModification();
    messageList.items.remove(mMsg);
    if (isFileDeleted) {
      switch (mMsg.getType()) {
        case "loaded_image":
        case "loaded_video":
        case "video_ar":
        case "audio": {
          CysavikApp.getInstance().executeOnCommonPool(new MessageFileDeleter(this, mMsg));
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Marks the batch as push-enabled and applies the given flags, then returns the processor's
   * output list. Null or empty input gives a result with null messages. count is left at 0 for the
   * caller to set.
   */
  @NonNull
  public static MessageResult prepareMessages(List<Message> messageList,
                                              final boolean showNotification,
                                              final boolean playSound,
                                              boolean fromHistory) {
    if (messageList != null && messageList.size() > 0) {
      MessageProcessor processor = MessageProcessor.getInstance();
      MessageProcessor.MessageBatch batch = new MessageProcessor.MessageBatch(messageList);
      batch.fromHistory = fromHistory;
      batch.showNotification = showNotification;
      batch.playSound = playSound;
      batch.pushEnabled = true;
      messageList = processor.processMessages(batch);
      return new MessageResult(messageList);
    } else {
      return new MessageResult(null);
    }

  }

  /**
   * Newest message across all chats by timestamp, or null when no row exists.
   */
  public static Message getLastMessage() {

    return (Message) CacheDatabase2.getCallbacks().getMessageDao().queryBuilder().
        orderDesc(MessageDao.Properties.Timestamp).limit(1).unique();
  }

  /**
   * Same as getLastMessage, restricted to one chat.
   */
  public static Message getLastChatMessage(Long chatId) {

    return CacheDatabase2.getCallbacks().getMessageDao().queryBuilder().
        where(MessageDao.Properties.Chat.eq(chatId))
        .orderDesc(MessageDao.Properties.Timestamp).limit(1).unique();
  }

  @NonNull
  public static String getOwnerName(Message message) {
    User userObj = message.obtainOwnerFromDb();
    return User.getName(userObj);
  }

  /**
   * onMessagesLoaded is called on the main thread after server loads, and on the loadMessages
   * caller's thread after cache loads.
   */
  public interface MessageListener {
    void onMessagesLoaded(int count);

    void onLoadError(ApiResult<PagedResponse<Message>> result);
  }


  /**
   * The only constructor leaves sendingMessages and messageIds null; count is set after
   * construction by the code that creates it.
   */
  public final static class MessageResult {
    @Nullable
    public final List<Message> messages;
    @Nullable final List<Message> sendingMessages;
    @Nullable final List<Long> messageIds;
    int count;

    public MessageResult(@Nullable List<Message> messages) {
      this.messages = messages;
      this.sendingMessages = null;
      this.messageIds = null;
    }
  }
}
