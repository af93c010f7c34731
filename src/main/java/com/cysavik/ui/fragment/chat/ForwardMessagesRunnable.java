/*
 * Each queued message is cloned and its attachment gets the new local id. The clone is then
 * stamped with a forward id, a spaced timestamp and empty receipt lists, added to the list and
 * reported to the activity one at a time. The finished batch goes to the activity's sync service
 * in a single intent after the chat service is started. The queue in the app singleton is shared
 * state: it is read by reference, not copied, and emptied only once the batch is built.
 */
package com.cysavik.ui.fragment.chat;

import android.content.Intent;

import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.MessageSender;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.chat.ChatMessages;

import java.util.ArrayList;

/**
 * Sends the messages queued in CysavikApp.pendingMessages into this chat as forwards, or resends
 * the single pending id when the queue is empty. Both paths end by clearing the queue, the
 * argument flag and the fragment's forward state.
 */
final class ForwardMessagesRunnable implements Runnable {
    final ChatFragment fragment;

    ForwardMessagesRunnable(ChatFragment frag)
    {
        fragment = frag;
    }

    @Override
    public final void run()
    {
        // This is the singleton's own list, so its contents must stay in place until the loop has
        // cloned them all.
        ArrayList<Message> messagesToSend = CysavikApp.getInstance().pendingMessages;
        int messagesCount = messagesToSend.size();

        // An empty queue means a single-message resend. A pendingId above -1 is consumed;
        // otherwise a non-fatal report is logged and nothing is sent.
        if (messagesCount == 0)
        {
            long msgId = CysavikApp.getInstance().pendingId;
            if (msgId > -1L)
            {
                // The id is reset before resending, so a second run of this task finds -1 and does
                // not resend the same message.
                CysavikApp.getInstance().pendingId = -1L;
                fragment.resendPendingMessage(msgId);
            }
            else
                CysavikApp.reportNonFatal(new RuntimeException("no messages and contacts for resend"));

            // Same cleanup as at the end of the forward path. Returning here also skips
            // messages.get(0), which would throw on an empty batch.
            fragment.getArguments().putBoolean("xcbwaahjjtgfd", false);
            CysavikApp.getInstance().pendingMessages.clear();
            fragment.resetForwardState();

            return;
        }

        // The first clone gets this id and each later one the next lower id through the decrement
        // at the loop end. For example, three messages starting at N get N, N-1 and N-2.
        long msgId = ChatMessages.nextLocalId();
        new StringBuilder().append("getNewMessageId sendForwardingMessage newId = ").append(msgId).append(" size = ").append(messagesCount).append(" hash = ").append(fragment.hashCode()).toString();
        ArrayList<Message> messages = new ArrayList<>(messagesCount);

        int timeOffset = 0;

        for (Message curMsg : messagesToSend)
        {
            // Each message adds 124 ms to now, so the first is stamped now+124 and the second
            // now+248. Timestamps keep the queue order even within one millisecond.
            timeOffset += 124;

            User curUser = fragment.usersById.get(TinyDbWrap.TinyDbHolder.getInstance().getUserId());
            new StringBuilder().append("getNewMessageId sendForwardingMessage cur id =").append(curMsg.getId()).append(" user = ").append(curUser != null).toString();
            // All edits below are made on the result of clone(), and that copy is what gets added
            // and sent.
            final Message msg = curMsg.clone();

            // Each listed type moves its attachment to the new local id. A missing attachment is
            // replaced by an empty one and reported as non-fatal, so forwarding continues. Types
            // not listed keep their attachments as cloned.
            switch (msg.getType())
            {
                case "audio":
                case "audio_sticker": {
                    ChatAudio audio = msg.getAudio();
                    if (audio == null) {
                        audio = new ChatAudio();
                        CysavikApp.reportNonFatal(new CustomRuntimeException(new StringBuilder().append("sendForwardingMessage after clone audio not exist: original msg type audio").append(" is exist = ").append(curMsg.getNotSafeAudio() != null).append(" fs my = ").append(curMsg.getIs_mine()).append(" status = ").append(curMsg.getStatus()).toString()));
                    }
                    audio.setId(msgId);
                    msg.setAudio(audio);
                    break;
                }

                case "loaded_video":
                case "video_ar": {
                    ChatVideo video = msg.getVideo();
                    if (video == null) {
                        video = new ChatVideo();
                        CysavikApp.reportNonFatal(new CustomRuntimeException(new StringBuilder().append("sendForwardingMessage after clone video not exist: original msg type video").append(" is exist = ").append(curMsg.getNotSafeVideo() != null).append(" is my = ").append(curMsg.getIs_mine()).append(" status = ").append(curMsg.getStatus()).toString()));
                    }
                    video.setId(msgId);
                    msg.setVideo(video);
                    break;
                }

                case "loaded_image": {
                    ChatImage img = msg.getImage();
                    if (img == null) {
                        img = new ChatImage();
                        CysavikApp.reportNonFatal(new CustomRuntimeException(new StringBuilder().append("sendForwardingMessage after clone image not exist: original msg type image").append(" is exist = ").append(curMsg.getNotSafeImage() != null).append(" fs my = ").append(curMsg.getIs_mine()).append(" status = ").append(curMsg.getStatus()).toString()));
                    }
                    img.setId(msgId);
                    msg.setImage(img);
                    break;
                }

                // geo_ar gets the new id on its location and then, through the fallthrough, on its
                // AR object as well.
                case "geo_ar": {
                    GeoPoint geo = msg.getLocation();
                    if (geo == null) {
                        geo = new GeoPoint();
                        CysavikApp.reportNonFatal(new CustomRuntimeException(new StringBuilder().append("sendForwardingMessage after clone location not exist: original msg type geopoint").append(" is exist = ").append(curMsg.getNotSafeLocation() != null).append(" fs my = ").append(curMsg.getIs_mine()).append(" status = ").append(curMsg.getStatus()).toString()));
                    }
                    geo.setId(msgId);
                    msg.setLocation(geo);
                    // no break: falls through to the AR case
                }

                case "ar": {
                    ChatARObject arObject = msg.getAr_object();
                    if (arObject == null) {
                        arObject = new ChatARObject();
                        CysavikApp.reportNonFatal(new CustomRuntimeException(new StringBuilder().append("sendForwardingMessage after clone ar object not exist: original msg type ar").append(" is exist = ").append(curMsg.getNotSafeArObj() != null).append(" fs my = ").append(curMsg.getIs_mine()).append(" status = ").append(curMsg.getStatus()).toString()));
                    }

                    // The AR object is bound to the cache DAO session before its media and models
                    // are read below.
                    arObject.__setDaoSession(CacheDatabase2.getCallbacks());
                    arObject.setId(msgId);

                    if (arObject.getMedia() != null)
                    {
                        for (ARMediaAttach media : arObject.getMedia())
                        {
                            media.setAr_obj_id(arObject.getId());
                            // Each media attachment gets its own id from the stored counter,
                            // separate from msgId. Image media have their image updated; media of
                            // any other type have their video updated.
                            long id = TinyDbWrap.TinyDbHolder.getInstance().decrementCounter();
                            if (media.getType().equals(ArContent.Type.IMAGE.toString())) {
                                ChatImage img = media.getNonSafeImage();
                                img.setId(id);

                                media.setImage(img);
                            } else {
                                ChatVideo video = media.getNonSafeVideo();
                                video.setId(id);

                                media.setVideo(video);
                            }
                        }
                    }

                    // Every AR model is pointed at the AR object's new id, matching the media
                    // above.
                    for (ARModelAttach model : arObject.getAr_models())
                        model.setAr_obj_id(arObject.getId());

                    msg.setAr_object(arObject);
                }
            }

            // forwardId copies the clone's current id; the new local id reaches the adapter
            // separately as msgId.
            msg.setForwardId(msg.getId());
            msg.setTimestamp(System.currentTimeMillis() + timeOffset);
            // Delivered, played and read lists are emptied so the forward starts with no receipts
            // from the original.
            msg.resetDeliveredList();
            msg.resetPlayedList();
            msg.resetReadList();
            fragment.addMessageToAdapter(msg, msgId);
            // The activity is told about each message with the Forward source, one at a time. The
            // network send happens once for the whole batch after the loop.
            fragment.chatActivity.handleSentMessage(msg, fragment.isTutorial, "Forward", fragment.isGroupChat(), false);
            messages.add(msg);
            --msgId;
        }

        // The chat service is started with the chat of the first message in the batch.
        ChatActivity.startChatService(messages.get(0).getChat());
        Intent intent = new Intent(fragment.chatActivity, MessageSender.class);
        // The batch travels as one parcelable list under messages. The intent is handed straight
        // to the activity's sync service with handleIntent rather than started as a service.
        intent.putExtra("start_type", 1027);
        intent.putParcelableArrayListExtra("messages", messages);
        fragment.chatActivity.chatSyncService.handleIntent(intent);
        fragment.messagesList.scrollToPosition(fragment.messagesAdapter.getItemCount() - 1);

        // With 10 rows this reads index 8, the second-to-last row. The chat's last-message record
        // is updated only when the adapter returns a message there.
        Message afterLastMsg = fragment.messagesAdapter.getMessage(fragment.messagesAdapter.getItemCount() - 2);
        if (afterLastMsg != null)
            ChatRepository.getInstance().updateLastMessageAsync(afterLastMsg, fragment.getCurrentChat());

        // Final cleanup, matching the resend path: the argument flag goes false, the queue is
        // emptied and the forward state reset.
        fragment.getArguments().putBoolean("xcbwaahjjtgfd", false);
        CysavikApp.getInstance().pendingMessages.clear();
        fragment.resetForwardState();
    }
}
