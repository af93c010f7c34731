/*
 * Fetches one message of a chat from the server and pushes it through MessageProcessor, replacing
 * a locally held pending copy. run takes the first result of getMessagesPage(chatId, messageId),
 * deletes pendingMessage from the message DAO if one was given, and then processes a one-message
 * batch. showNotification only decides whether a push-received log entry is written. Any
 * exception, an empty result page included, is printed and reported as non-fatal rather than
 * thrown.
 */
package com.cysavik.asynctask.chat;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Message;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.MessageProcessor;

public final class MessageFetchRunnable implements Runnable {
    private long chatId;
    private String messageId;
    private boolean silent;
    private final boolean flag;
    private boolean showNotification;
    private Message pendingMessage;

    public MessageFetchRunnable(
            long chatId,
            String messageId,
            boolean silent,
            boolean flag,
            boolean showNotification,
            Message pendingMessage
    ) {
        this.chatId = chatId;
        this.messageId = messageId;
        this.silent = silent;
        this.flag = flag;
        this.showNotification = showNotification;
        this.pendingMessage = pendingMessage;
    }

    @Override
    public void run() {
        try {
            final Message message = ApiService.getInstance().getMessagesPage(chatId, messageId).results.get(0);

            if (message != null) {
                if (pendingMessage != null) {
                    CacheDatabase2.getCallbacks().getMessageDao().delete(pendingMessage);
                }

                MessageProcessor processor = MessageProcessor.getInstance();
                MessageProcessor.MessageBatch batch = new MessageProcessor.MessageBatch(message);
                // The batch never shows a notification itself and always plays sound; silent sets
                // pushEnabled and flag sets fromHistory.
                batch.showNotification = false;
                batch.playSound = true;
                batch.pushEnabled = silent;
                batch.fromHistory = flag;
                processor.processMessages(batch);

                if (showNotification) {
                    ChatNotificationHelper.logPushReceived(message, message.isChannel());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            CysavikApp.reportNonFatal(new RuntimeException(e));
        }
    }

}
