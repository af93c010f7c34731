/*
 * Models three receipt stages of a message, delivered, read and played, and each constant carries
 * its own handling of the receipts held in ReceiptsHolder objects. addStatusToMessages records the
 * current user's receipt on a batch of holders and stores the new ones in one transaction. prepare
 * merges receipts parsed from server JSON into holders, saves each new one and posts a
 * MessageStatusEvent, while updateMessage copies a holder's list onto a Message. isActual ranks
 * the stages DELIVERED, READ, PLAYED and returns false only when the given status is a later stage
 * than this one.
 */
package com.cysavik.enums;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Delivered;
import com.cysavik.database2.Message;
import com.cysavik.database2.Played;
import com.cysavik.database2.Read;
import com.cysavik.events.Event;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.util.ReceiptsHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public enum MessageStatus {
    DELIVERED {
        @Override
        public void updateMessage(final Message message, ReceiptsHolder receiptsHolder) {
            message.setDeliveredList(receiptsHolder.getDeliveredList());
        }

        // Each receipt pairs the current user id with runId, in the slot that prepare fills with
        // the receipt time. A holder already containing an equal receipt is skipped, so repeating
        // a call with the same runId stores nothing new.
        @Override
        public void addStatusToMessages(Collection<ReceiptsHolder> receiptsHolders, long runId) {
            final List<Delivered> deliveredList = new ArrayList<>(receiptsHolders.size());
            long currentUserId = CurrentUser.getCurrentUserId();
            for (ReceiptsHolder receiptsHolder : receiptsHolders) {
                Delivered delivered = new Delivered(currentUserId, runId, receiptsHolder.getInternalId());
                if (!receiptsHolder.getDeliveredList().contains(delivered)) {
                    receiptsHolder.addDelivered(delivered);
                    deliveredList.add(delivered);
                }
            }

            // Runs even when every holder was skipped, handing insertInTx an empty list.
            CacheDatabase2.getCallbacks().getDeliveredDao().insertInTx(deliveredList);
        }

        @Override
        public boolean isActual(@NonNull MessageStatus updateStatus) {
            // For example, DELIVERED.isActual(READ) is false and DELIVERED.isActual(DELIVERED) is
            // true.
            switch (updateStatus) {
                case READ:
                case PLAYED:
                    return false;
                default:
                    return true;
            }
        }

        @Override
        public void prepare(final List<ReceiptsHolder> messages, final JsonElement jsonElement) {
            if (jsonElement != null) {
                final Gson gson = new Gson();
                final Map<String, Integer> deliveredMap = gson.fromJson(jsonElement, new TypeToken<Map<String, Integer>>() {}.getType());

                for (Map.Entry<String, Integer> deliveredEntry : deliveredMap.entrySet()) {
                    // A key that is not a decimal number makes Long.valueOf throw a
                    // NumberFormatException.
                    final long userId = Long.valueOf(deliveredEntry.getKey());
                    // seconds to milliseconds
                    final long deliveredDate = deliveredEntry.getValue() * 1000L;
                    for (ListIterator<ReceiptsHolder> iterator = messages.listIterator(); iterator.hasNext(); ) {
                        ReceiptsHolder receiptsHolder = iterator.next();
                        Delivered delivered = new Delivered(userId, deliveredDate, receiptsHolder.getInternalId());
                        // New receipts are saved one at a time with insert, unlike the batched
                        // insertInTx in addStatusToMessages.
                        if (!receiptsHolder.getDeliveredList().contains(delivered)) {
                            receiptsHolder.addDelivered(delivered);
                            CacheDatabase2.getCallbacks()
                                    .getDeliveredDao()
                                    .insert(delivered);
                        } else {
                            // Removing a holder that already has this receipt also drops it from
                            // the loops for the remaining users and from the posted event, because
                            // messages is the caller's list and is pruned in place.
                            iterator.remove();
                        }
                    }
                    // This check sits inside the per-user loop, so two users in the JSON can post
                    // the event twice, each time with the list as pruned so far. For example,
                    // {"7": 90} yields a receipt for user 7 at 90000 ms and one post.
                    if (!messages.isEmpty()) {
                        EventBus.getDefault().post(new Event.MessageStatusEvent(DELIVERED, messages));
                    }
                }
            }
        }
    },

    READ {
        @Override
        public void updateMessage(final Message message, ReceiptsHolder receiptsHolder) {
            message.setReadList(receiptsHolder.getReadList());
        }

        @Override
        public void addStatusToMessages(Collection<ReceiptsHolder> receiptsHolders, long runId) {
            final List<Read> readList = new ArrayList<>(receiptsHolders.size());
            long currentUserId = CurrentUser.getCurrentUserId();
            for (ReceiptsHolder receiptsHolder : receiptsHolders) {
                final Read read = new Read(currentUserId, runId, receiptsHolder.getInternalId());
                if (!receiptsHolder.getReadList().contains(read)) {
                    receiptsHolder.addRead(read);
                    readList.add(read);
                }
            }
            CacheDatabase2.getCallbacks().getReadDao().insertInTx(readList);
        }

        @Override
        public void prepare(final List<ReceiptsHolder> messages, final JsonElement jsonElement) {
            if (jsonElement != null) {
                final Gson gson = new Gson();
                final Map<String, Integer> readableMap = gson.fromJson(jsonElement, new TypeToken<Map<String, Integer>>() {}.getType());

                for (Map.Entry<String, Integer> readableEntry : readableMap.entrySet()) {
                    final long userId = Long.valueOf(readableEntry.getKey());
                    // seconds to milliseconds
                    final long readDate = readableEntry.getValue() * 1000L;
                    for (ListIterator<ReceiptsHolder> iterator = messages.listIterator(); iterator.hasNext(); ) {
                        ReceiptsHolder receiptsHolder = iterator.next();
                        Read read = new Read(userId, readDate, receiptsHolder.getInternalId());
                        if (!receiptsHolder.getReadList().contains(read)) {
                            receiptsHolder.addRead(read);
                            CacheDatabase2.getCallbacks().getReadDao().insert(read);
                        } else {
                            iterator.remove();
                        }
                    }
                }
                // Unlike DELIVERED, the event is posted once, after all users are merged, carrying
                // only the holders that were never found with an existing receipt.
                if (!messages.isEmpty()) {
                    EventBus.getDefault().post(new Event.MessageStatusEvent(READ, messages));
                }
            }
        }

        @Override
        public boolean isActual(@NonNull MessageStatus updateStatus) {
            // Only PLAYED ranks above read, so it is the one status for which READ is not actual.
            switch (updateStatus) {
                case PLAYED:
                    return false;
                default:
                    return true;
            }
        }
    },

    /**
     * Played stage, the highest in the order; addStatusToMessages and prepare mirror READ but use
     * Played receipts and the played DAO.
     */
    PLAYED {
        @Override
        public void updateMessage(final Message message, ReceiptsHolder receiptsHolder) {
            message.setPlayedList(receiptsHolder.getPlayedList());
        }

        @Override
        public void addStatusToMessages(Collection<ReceiptsHolder> receiptsHolders, long runId) {
            final List<Played> playedList = new ArrayList<>(receiptsHolders.size());
            long currentUserId = CurrentUser.getCurrentUserId();
            for (ReceiptsHolder receiptsHolder : receiptsHolders) {
                Played played = new Played(currentUserId, runId, receiptsHolder.getInternalId());
                if (!receiptsHolder.getPlayedList().contains(played)) {
                    receiptsHolder.addPlayed(played);
                    playedList.add(played);
                }
            }

            CacheDatabase2.getCallbacks().getPlayedDao().insertInTx(playedList);
        }

        @Override
        public void prepare(final List<ReceiptsHolder> messages, final JsonElement jsonElement) {
            if (jsonElement != null) {
                final Gson gson = new Gson();
                final Map<String, Integer> playedMap = gson.fromJson(jsonElement, new TypeToken<Map<String, Integer>>() {}.getType());

                for (Map.Entry<String, Integer> playedEntry : playedMap.entrySet()) {
                    final long userId = Long.valueOf(playedEntry.getKey());
                    // seconds to milliseconds
                    final long playedDate = playedEntry.getValue() * 1000L;
                    for (ListIterator<ReceiptsHolder> iterator = messages.listIterator(); iterator.hasNext(); ) {
                        ReceiptsHolder receiptsHolder = iterator.next();
                        Played played = new Played(userId, playedDate, receiptsHolder.getInternalId());
                        if (!receiptsHolder.getPlayedList().contains(played)) {
                            receiptsHolder.addPlayed(played);
                            CacheDatabase2.getCallbacks()
                                    .getPlayedDao()
                                    .insert(played);
                        } else {
                            iterator.remove();
                        }
                    }
                }

                if (!messages.isEmpty()) {
                    EventBus.getDefault().post(new Event.MessageStatusEvent(MessageStatus.PLAYED, messages));
                }
            }
        }

        // No stage ranks above played, so every status is actual here.
        @Override
        public boolean isActual(@NonNull MessageStatus updateStatus) {
            return true;
        }
    };

    /**
     * Passes the holder's list for this stage to the matching Message setter.
     */
    public abstract void updateMessage(final Message message, ReceiptsHolder receiptsHolder);

    public abstract void addStatusToMessages(Collection<ReceiptsHolder> receiptsHolders, long runId);

    /**
     * Expects a JSON object of user id to seconds; the list argument is pruned in place and may be
     * handed to EventBus subscribers.
     */
    public abstract void prepare(final List<ReceiptsHolder> message, final JsonElement jsonElement);

    /**
     * For example, READ.isActual(DELIVERED) is true and READ.isActual(PLAYED) is false.
     */
    public abstract boolean isActual(@NonNull MessageStatus updateStatus);
}
