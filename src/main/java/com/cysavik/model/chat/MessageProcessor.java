/*
 * Processes incoming chat messages: it persists them with their attachments, updates the owning
 * chat and raises events and notifications. processMessages first drops accepted-invitation system
 * messages: it clears the chat's inviter and asks the server to remove those messages, then passes
 * the rest to processAndSave. processAndSave works under the instance lock. It discards messages
 * already stored, marks read state and status, stores per-type attachment rows and inserts the
 * messages, then resolves the chat locally or through ChatRepository. updateChatState filters the
 * batch again, picks the newest message as the chat's last message, posts a MessagesBatchEvent and
 * may show a notification and update unread counts. MessageBatch carries the messages, the
 * resolved chat and the delivery flags through this chain.
 */
package com.cysavik.model.chat;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database1.StickerPack;
import com.cysavik.database1.StickerStruct;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.User;
import com.cysavik.di.NotificationModule;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.exception.FailedGetChatForMessageException;
import com.cysavik.exception.FailedGetUserForMessageException;
import com.cysavik.exception.GettingChatIdWrongException;
import com.cysavik.exception.MessageIdIsNullException;
import com.cysavik.exception.NotSaveMessagesException;
import com.cysavik.exception.OwnerNullException;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.GeofenceTransitionsIntentService;
import com.cysavik.ui.activity.EditorV2Activity;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.SystemMessageHelper;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.image.ImageOptions;
import com.dalromex.ui.activity.CallActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class MessageProcessor {

    private static final String TAG = "f";

    /**
     * Lazy holder: the instance is created when SingletonHolder is first initialised, which the
     * JVM does once and thread-safely.
     */
    public static MessageProcessor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //не сохранится в базу, если это системное сообщение о принятии приглашения в чат
    @Nullable
    public final List<Message> processMessages(@NonNull MessageBatch batch) {
        // Returns null when nothing is left after filtering, including an empty input. Otherwise
        // batch.messages is replaced by the new ArrayList, so later iterator removals work even if
        // the caller passed an unmodifiable list.
        List<Message> messages = batch.messages;
        List<Message> result = new ArrayList<>(messages.size());
        for (Message message : messages) {
            if (  message.getType().equals("system") &&
                    message.getText() != null &&
                    message.getText().equals("system_chat_accepted") ) {
                // The matched message is dropped from the batch even when its chat cannot be
                // loaded; only the chat update and server call depend on the chat.
                Chat chat = Chat.getChatWithUsers(message.getChat());
                if (chat != null) {
                    boolean needUpdate = false;
                    // A non-zero inviter is cleared and a LongEvent with the chat id announces it;
                    // the explicit update runs only when that happened and
                    // updateLastMessageFromHistory returned null.
                    if (chat.getInviter() != 0) {
                        chat.clearInviter();
                        needUpdate = true;
                        EventBus.getDefault().post(new Event.LongEvent(chat.getId()));
                    }
                    if (chat.updateLastMessageFromHistory() == null && needUpdate) {
                        chat.update();
                    }
                    // The server removal runs on the common pool, so the network call does not
                    // block this method.
                    CysavikApp.getInstance().executeOnCommonPool(() -> sendToServer(message));
                }
                continue;
            }
            result.add(message);
        }
        if(result.isEmpty()){
            return null;
        }
        batch.messages = result;
        return processAndSave(batch);
    }

    /**
     * The lock covers filtering, attachment and message writes, and the local chat lookup. The
     * repository fetch for an unknown chat runs outside it. updateChatState locks the same
     * monitor, which Java allows re-entrantly from inside the block.
     */
    private List<Message> processAndSave(MessageBatch batch) {
        Long chatId;
        synchronized (this) {
            // One timestamp is shared by every message in the batch that gets marked as
            // special-read.
            long actionSpecialRead = System.currentTimeMillis();
            List<Message> messages = batch.messages;
            Iterator<Message> messageListIterator = messages.listIterator();
            while (messageListIterator.hasNext()) {
                Message msg = messageListIterator.next();
                String audioTag = null;
                String comment = null;
                // A non-null reload means the message is already stored, so it is removed from the
                // batch and skipped entirely.
                if (msg.reloadMessage() != null) {
                    messageListIterator.remove();
                    continue;
                }

                // Attaches the cache database session so the entity's greenDAO relation getters
                // used below can resolve.
                msg.__setDaoSession(CacheDatabase2.getCallbacks());
                // Visible messages get special-read only when they are non-missed calls. Hidden
                // messages, and system messages arriving from history, always get it.
                if (msg.isShow() && !("system".equals(msg.getType()) && batch.fromHistory)) {
                    if (msg.isCall() && !msg.getCall().isMissedCall()) {
                        msg.setSpecialRead(actionSpecialRead);
                    }
                } else {
                    msg.setSpecialRead(actionSpecialRead);
                }
                // Messages whose owner is not a tutor are set to the sent state; tutor-owned ones
                // keep their incoming status.
                if (!User.isTutor(msg.getOwner_rel_id())) {
                    msg.setStatus(Message.STATE_SENT);
                }
                // Some cases fall through on purpose. audio_sticker stores audio, then runs
                // text_sticker and sticker. text_sticker runs sticker. geo_ar stores its point and
                // then runs the ar handling.
                switch (msg.getType()) {
                    case "loaded_image":
                        msg.setSize(ChatMessages.getUrlSizeKb(msg.getSupportUrl()));
                        if (msg.getImage().getPreview() != null) {
                            final String s = "TYPE_LOADED_IMAGE ";
                            new StringBuilder().append(s).append(msg.getImage().getPreview());
                            // Synchronously warms the image loader cache with the preview; a
                            // failure is ignored so one bad preview does not stop the batch.
                            try {
                                ImageLoader.getInstance().loadImageSync(
                                        msg.getImage().getPreview(),
                                        ImageOptions.DisplayOptions.getInstance().thumbAltOptions);
                            } catch (Exception e) {
                            }
                        }
                        CacheDatabase2.getCallbacks().getChatImageDao().insertOrReplace(msg.getNotSafeImage());
                        break;

                    case "audio":
                        CacheDatabase2.getCallbacks().getChatAudioDao().insertOrReplace(msg.getNotSafeAudio());
                        msg.setSize(ChatMessages.getUrlSizeKb(msg.getAudio().getFile_url()));
                        break;

                    case "loaded_video":
                    case "video_ar":
                    final String video = "VIDEO ";
                    new StringBuilder().append(video).append(msg.getNotSafeVideo().getUrl());
                    CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(msg.getNotSafeVideo());
                    msg.setSize(ChatMessages.getUrlSizeKb(msg.getNotSafeVideo().getUrl()));
                    try {
                        ImageLoader.getInstance().loadImageSync(msg.getVideo().getThumbnail(),
                                ImageOptions.DisplayOptions.getInstance().thumbOptions);
                    } catch (Exception e) {
                    }
                    break;

                    case "action":
                        CacheDatabase2.getCallbacks().getActionDao().insertOrReplace(msg.getNotSafeAction());
                        // The analytics event fires only when the preference store holds an entry
                        // under the fixed prefix joined with the action target.
                        if (TinyDbWrap.TinyDbHolder.getInstance().contains("sadfkl;1as23-asdssdfhgku28" + msg.getNotSafeAction().getTarget())) {
                            GoogleAnalyticsTracker.sendEvent("Cysavik bot chat", "Notification is shown", msg.getNotSafeAction().getTarget());
                        }
                        break;
                    case "audio_sticker":
                        CacheDatabase2.getCallbacks().getChatAudioDao().insertOrReplace(msg.getNotSafeAudio());
                        audioTag = "audio";
                    case "text_sticker":
                        comment = "comment";

                    case "sticker":
                        Sticker sticker = msg.getNotSafeSticker();
                        // A sticker is inserted only when no row exists for its server id; an
                        // insert failure is reported and processing continues.
                        if (CacheDatabase2.getCallbacks().getStickerDao().load(sticker.getServer_id()) == null) {
                            try {
                                CacheDatabase2.getCallbacks().getStickerDao().insert(sticker);
                            } catch (Exception e) {
                                CysavikApp.reportNonFatal(e);
                            }
                        }
                        // Receipt analytics only for unread incoming stickers. The label is
                        // "Existing" for preset packs or cached structs whose isIntegrityWeak() is
                        // true, otherwise "New". The audio suffix takes precedence, since
                        // audio_sticker also sets comment: an audio sticker from a preset pack
                        // reports "Existing, audio" and a new text sticker "New, comment".
                        if (!msg.isRead() && !msg.getIs_mine()) {
                            String posX = "New";
                            new StringBuilder().append("msg chatId ").append(msg.getChat());
                            if (StickerPack.isPresetPack(sticker.getGroup())) {
                                posX = "Existing";
                            } else {
                                StickerStruct struct = StickerFrameCache.getInstance().getStruct(msg.getSticker().getServer_id());
                                if(struct != null && struct.isIntegrityWeak()){
                                    posX = "Existing";
                                }
                            }
                            if (audioTag != null) {
                                posX += ", " + audioTag;
                            } else if (comment != null) {
                                posX += ", " + comment;
                            }
                            GoogleAnalyticsTracker.sendEvent("Chat room", "Sticker received", posX);
                        }
                        break;

                    case "call":
                        CacheDatabase2.getCallbacks().getChatCallDao().insertOrReplace(msg.getNotSafeCall());
                        break;

                    case "geo_ar":
                        CacheDatabase2.getCallbacks().getGeoPointDao().insertOrReplace(msg.getLocation());

                    case "ar":
                        // Each media attachment stores its video or image, chosen by comparing its
                        // type string with ArContent VIDEO, with the size filled in first; then
                        // the attachment row itself is stored.
                        List<ARMediaAttach> arMediaList = msg.getNotSafeArObj().getNonSafeMedia();
                        if (arMediaList != null) {
                            for (ARMediaAttach attach : arMediaList) {
                                if (attach.getType().equals(ArContent.Type.VIDEO.toString())) {
                                    ChatVideo arVideo = attach.getNonSafeVideo();
                                    arVideo.setSize(ChatMessages.getUrlSizeKb(arVideo.getUrl()));
                                    CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(arVideo);
                                } else {
                                    ChatImage image = attach.getNonSafeImage();
                                    image.setSize(ChatMessages.getUrlSizeKb(image.getUrl()));
                                    CacheDatabase2.getCallbacks().getChatImageDao().insertOrReplace(image);
                                }

                                CacheDatabase2.getCallbacks().getARMediaAttachDao().insertOrReplace(attach);
                            }
                        }

                        // Models are stored before their attachment rows, and the AR object is
                        // stored last.
                        List<ARModelAttach> arModelAttachList = msg.getNotSafeArObj().getNonSafeModels();
                        if (arModelAttachList != null) {
                            for (ARModelAttach attach : arModelAttachList) {
                                CacheDatabase2.getCallbacks().getARModelDao().insertOrReplace(attach.getNotSafeARModel());
                                CacheDatabase2.getCallbacks().getARModelAttachDao().insertOrReplace(attach);
                            }
                        }

                        CacheDatabase2.getCallbacks().getChatARObjectDao().insertOrReplace(msg.getNotSafeArObj());
                        break;

                    default:
                        break;
                }

            }
            // A single message uses insert and several use insertInTx. A failed insert, for
            // example on an existing key, is only reported, and the messages still continue
            // through chat processing.
            if (messages.size() == 1) {
                Message msg = messages.get(0);
                try {
                    CacheDatabase2.getCallbacks().getMessageDao().insert(msg);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(new NotSaveMessagesException("saveOrHandleCanceled msg exist " + msg.toString()));
                }
            } else if (messages.size() > 1) {
                try {
                    CacheDatabase2.getCallbacks().getMessageDao().insertInTx(messages);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(new NotSaveMessagesException("saveOrHandleCanceled messages exist " + messages.toString()));
                }
            }

            // All messages may have been removed as already stored, in which case nothing else
            // happens.
            if(batch.messages.isEmpty()){
                return null;
            }
            // The chat is taken from the first message; updateChatState later drops any message
            // that belongs to a different chat.
            chatId = batch.messages.get(0).getChat();
            Chat chat = Chat.getChat(chatId);

            // With a local chat, the update happens inside the lock; otherwise the lock is
            // released and the chat is fetched through the repository.
            if (chat != null) {
                batch.chat = chat;
                updateChatState(batch);
                return batch.messages;
            }
        }
        try {
            batch.chat = ChatRepository.getInstance().getChatById(chatId);
            updateChatState(batch);
        } catch (Exception e) {
            Message message = batch.messages.get(0);
            if(message != null){
                CysavikApp.reportNonFatal(new FailedGetChatForMessageException("message msg.id = "
                        + message.getId() + " msg.getChatWithUsers = " + message.getChat() + " msg.ownerId = "
                        + message.getOwner_rel_id() +" e = " + e ));
            }
        }
        return batch.messages;
    }


    /**
     * Removes messages through the iterator, so batch.messages must be modifiable and ends up
     * holding only messages that passed the checks.
     */
    private synchronized void updateChatState(MessageBatch batch) {

        Chat chat = batch.chat;
        // The previous last message is the baseline, so the batch replaces it only with something
        // newer.
        Message oldLastMsg = chat.getLastMessage(false);
        Message newLastMessage = oldLastMsg;
        List<Message> messages = batch.messages;
        Iterator<Message> messageListIterator = messages.listIterator();

        while (messageListIterator.hasNext()) {
            Message message = messageListIterator.next();

            // Messages whose owner cannot be found locally or over the network are reported and
            // dropped.
            if (message.obtainOwnerFromDbOrNetwork() == null) {
                CysavikApp.reportNonFatal(new FailedGetUserForMessageException("message msg.id = "
                        + message.getId() + " msg.getChatWithUsers = " + message.getChat() + " msg.ownerId = "
                        + message.getOwner_rel_id()));
                messageListIterator.remove();
                continue;
            }

            if (!chat.getId().equals(message.getChat())) {
                    CysavikApp.reportNonFatal(new GettingChatIdWrongException("backToProcessingWithChat msg.id = "
                            + message.getId() + " msg.getChatWithUsers = " + message.getChat() + " chat.id = "
                            + chat.getId()));
                messageListIterator.remove();
                continue;
            }

            // Delivery is marked only for messages that passed both checks.
            MessageStatusMarker.getInstance().markDelivered(message);

            Chat chatWithUsers = Chat.getChatNullExceptionWithUsers(message.getChat());
            if(chatWithUsers != null)
                SystemMessageHelper.processSystemMessage(message, chatWithUsers);

            // Keeps the latest timestamp. For example, old last at 100 and batch times 90 and 120
            // give 120; a batch at 90 alone keeps the old message.
            if (newLastMessage == null || newLastMessage.getNotNullTimestamp() < message.getNotNullTimestamp()) {
                newLastMessage = message;
            }
            // Incoming geo_ar messages start the geofence service with action "action_add" and the
            // message as an extra.
            if (  message.getType().equals("geo_ar") && !message.getIs_mine()) {
                Intent intent = new Intent(CysavikApp.getInstance(), GeofenceTransitionsIntentService.class);
                intent.setAction("action_add");
                intent.putExtra("message", message);
                CysavikApp.getInstance().startService(intent);
            }
        }
        // When every message was dropped, no chat update, event, notification or count change
        // happens.
        if (messages.isEmpty()) {
            return;
        }

        if ( newLastMessage != null && newLastMessage.getId() != null) {
            final ChatRepository chatRepository = ChatRepository.getInstance();
            // The update also runs when the chosen message keeps the old id. That covers a batch
            // with nothing newer, so the chat is still saved and a LAST_MESSAGE event posted.
            if (oldLastMsg == null || newLastMessage.getNotNullTimestamp() > oldLastMsg.getNotNullTimestamp()
                    || newLastMessage.getId().equals(oldLastMsg.getId())) {
                // The instance returned by the repository replaces the local one and is used for
                // every later event and count.
                chat = chatRepository.saveOrUpdateChat(chat);
                chat.setLastMessage(newLastMessage);
                chat.update();
                Event.ChatChangeEvent event = new Event.ChatChangeEvent(chat, ChatChangeEventType.LAST_MESSAGE);
                event.fromHistory = batch.fromHistory;
                chatRepository.postChatEvent(event);
            }
        }else{
            String s = "newLastMessage == null = " + (newLastMessage == null) + " newLastMessage.getId() == null " + (newLastMessage != null && newLastMessage.getId() == null);
            CysavikApp.reportNonFatal(new MessageIdIsNullException(s));
        }
        // The notification's user and the show flag come from the first message, while sender
        // direction and content come from newLastMessage.
        Message firstMessage = messages.get(0);
        User user = firstMessage.obtainOwnerFromDb();
        boolean show = firstMessage.isShow();

        if (newLastMessage != null) {
            boolean fromHistory = batch.fromHistory;
            boolean playSound = batch.playSound;
            // Posted for every non-empty batch, before any notification decision.
            EventBus.getDefault().post(new Event.MessagesBatchEvent(messages, newLastMessage, chat, fromHistory, playSound, show));
            Context context = CysavikApp.getInstance().getApplicationContext();
            if (!newLastMessage.getIs_mine()) {
                if (!batch.fromHistory && show) {

                    // Incoming, non-history, visible messages notify only when the app is in the
                    // background or the call or editor screen is on top. The chat must also not be
                    // muted and the owner must be known.
                    if (!CysavikApp.getInstance().isInForeground() || AppUtils.isTopActivity(CallActivity.getStaticComponentName(), context) || AppUtils.isTopActivity(EditorV2Activity.getStaticComponentName(), context)) {
                        if (isNotMuted(chat.getId())) {
                            if (user == null) {
                                CysavikApp.reportNonFatal(new OwnerNullException("owner is null. push skip"));
                            } else {
                                final String s = "title=";
                                new StringBuilder().append(s).append(newLastMessage.getNotifTitle());
                                ChatNotificationHelper.notifyUnreadMessages(context, user, batch.pushEnabled,
                                        newLastMessage, chat, chat.isSuggestion(),NotificationModule.getChannelId());
                            }
                        }
                    }
                }
            }
        }

        // A single unread incoming non-call message raises the chat's new-message count, unless
        // the app is in the foreground and the chat id equals getStartTime(). A single read or own
        // non-call message changes no count. Calls and multi-message batches refresh the badge
        // instead.
        if(messages.size() == 1){
            Message message = messages.get(0);
            if(!message.isCall()){
                if (!message.isRead() && !message.getIs_mine() && !(CysavikApp.getInstance().isInForeground() && message.getChat().
                        equals(CysavikApp.getInstance().getStartTime()))) {
                    chat.incrementNewMsgCount();
                }
            }else {
                CysavikApp.getInstance().updateUnreadBadge();
            }
        }else {
            CysavikApp.getInstance().updateUnreadBadge();
        }
    }

    /**
     * Wraps the message in a one-element list paired with 0 for removeMessages; an ApiException is
     * reported and not rethrown.
     */
    private static void sendToServer(Message msg) {
        ArrayList<Pair<Message, Integer>> container = new ArrayList<>();
        container.add(new Pair<>(msg, 0));
        try {
            ApiService.getInstance().removeMessages(container);
        } catch (ApiException e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Reads the same stored expiry as ChatMuteStatus without clearing it. A missing value (-1) or
     * an expiry at or before now means not muted.
     */
    public static boolean isNotMuted(long chatId) {
        long expiresAt = TinyDbWrap.TinyDbHolder.getInstance().getLong("mmmhgffda" + chatId, -1);
        return expiresAt <= Calendar.getInstance().getTimeInMillis();
    }


    private static final class SingletonHolder {
        public static final MessageProcessor INSTANCE = new MessageProcessor();
    }

    /**
     * The flags default to false; each reset method sets one to false and returns the batch for
     * chaining.
     */
    public final static class MessageBatch {
        public boolean fromHistory;
        public boolean showNotification;
        public boolean playSound;
        public boolean pushEnabled;
        /**
         * Filled in by the processor once the chat has been resolved.
         */
        Chat chat;
        List<Message> messages;

        public final MessageBatch resetFromHistory() {
            fromHistory = false;
            return this;
        }

        public final MessageBatch resetNotification() {
            showNotification = false;
            return this;
        }

        public final MessageBatch resetSound() {
            playSound = false;
            return this;
        }

        public final MessageBatch resetPush() {
            pushEnabled = false;
            return this;
        }

        /**
         * Keeps the given list itself; processMessages replaces it with its own ArrayList before
         * anything is removed.
         */
        public MessageBatch(@NonNull List<Message> messages) {
            this.messages = messages;
        }

        /**
         * Wraps the single message in a modifiable list.
         */
        public MessageBatch(@NonNull Message message) {
            this.messages = new ArrayList<>();
            this.messages.add(message);
        }
    }
}
