/*
 * Builds the chatter list from followed-user and chat updates: each pair is merged into chatter
 * entries, which are then filtered, given unread counts and previews, and sorted. The static
 * prepareChatList is also called by ChatterFilterInteractor, so both flows drop, count and order
 * entries the same way. loadTempChatList offers a one-time cached list outside the stream.
 */
package com.cysavik.domain_layer.chatter;

import android.support.annotation.NonNull;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.ChatListMerger;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatBase;
import com.cysavik.database2.Message;

import com.cysavik.data_layer.repositories.Provider;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public final class GetChatterListInteractor extends BaseUseCase {
    private static final String TAG = ChatRepository.class.getSimpleName();
    private ChatRepository chatterRepository;
    private FollowedUserRepository userRepository;

    @Inject
    public GetChatterListInteractor(
            Scheduler backgroundThread,
            Scheduler mainThread,
            ChatRepository chatterRepository,
            FollowedUserRepository userRepository) {
        super(backgroundThread, mainThread);
        this.chatterRepository = chatterRepository;
        this.userRepository = userRepository;
    }

    // Получить непрочитанные сообщения, сопоставить с активными чатами, сгруппировать по chatId,
    // обновить количество непрочитанных сообщений в чатах
    @Override
    protected final Flowable buildObservable(Object object) {
        // The input must be a ChatterListParameter; its options drive the followed-users query and
        // its source drives the chat query.
        ChatterListParameter parameter = (ChatterListParameter) object;
        new StringBuilder("buildObservable parameter.getProvider() = ").append(parameter.source.provider).append(" ignore groups ").append(parameter.ignoreGroups);
        return Flowable
                .combineLatest(
                        userRepository.getFollowedUsers(parameter.options),
                        chatterRepository
                                .getChatterList(parameter.source),
                        (set, result) -> combineResults(parameter, set, result)
                ).map(GetChatterListInteractor::passThrough)
                .map(r -> prepareResult(parameter, r));
    }

    /**
     * Hands the chat list the repository kept from the last session to the consumer, once: the
     * repository's copy is cleared, so a later call gives a null list.
     */
    public final void loadTempChatList(Consumer<ChatterListResult> consumer) {
        final List<Chatter> chatters = chatterRepository.chatters;
        chatterRepository.chatters = null;
        try {
            consumer.accept(new ChatterListResult(chatters, Provider.TEMP_CHAT_LIST_FROM_CACHE));
        } catch (Exception e) {
            // An exception from the consumer is reported as non-fatal and not rethrown, so the
            // caller never sees it.
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Merges the chat collection with the user map, honouring ignoreGroups, and keeps the chat
     * side's provider; commonResult.value must be non-null, since its size is read.
     */
    private static ChatterListResult combineResults(ChatterListParameter parameter, Map set, ProvidedCollection commonResult) throws Exception {
        List<Chatter> chatters = ChatListMerger
                .mergeChatList(commonResult.value, set, parameter.ignoreGroups);

        new StringBuilder("zip commonResult = ").append(commonResult.value.size());

        return new ChatterListResult(chatters, commonResult.provider);
    }

    /**
     * A null list passes through with its provider; otherwise the prepared list is wrapped again
     * with the same provider.
     */
    private static ChatterListResult prepareResult(ChatterListParameter parameter, ChatterListResult r) throws Exception {
        List<? extends Chatter> value = r.value;
        if (value == null) {
            return r;
        } else {
            List<Chatter> chatters = prepareChatList(parameter, value);
            CysavikApp.getInstance().logTiming("GetChatterListInteractor prepareChatList finish");
            return new ChatterListResult(chatters, r.provider);
        }
    }

    /**
     * When ignoreGroups is set, non-group entries are copied into a new list, so the caller's list
     * is left as it is. The rest is filtered with the source's excluded chat id and leave flag.
     */
    public static List<Chatter> prepareChatList(ChatterListParameter parameter, @NonNull List<? extends Chatter> chatters) {
        if (parameter.ignoreGroups) {
            List<Chatter> newChatList = new ArrayList<>();
            for (Chatter item : chatters) {
                if (!item.isGroup()) {
                    newChatList.add(item);
                }
            }
            chatters = newChatList;
        }
        CysavikApp.getInstance().logTiming("prepareChatList() after filterByName");
        return filterAndSortChatters(chatters, parameter.source.excludedChatId, parameter.source.excludeYouLeft);
    }

    /**
     * Returns a new, sorted list of the kept entries. The input collection is not changed, but
     * each kept entry is updated in place with its unread count and a refreshed preview.
     */
    private static List<Chatter> filterAndSortChatters(@NonNull Collection<? extends Chatter> allActiveChats, long excludedChatId, boolean excludeYouLeft) {
        List<Chatter> filteredChats;

        CysavikApp.getInstance().logTiming("prepareNotifyChatListChanged");
        /*
         * Фильтруем не удаленные и отображаемые чаты
         */
        filteredChats = new ArrayList<>(allActiveChats.size());
        // An excludedChatId of zero means no chat is excluded.
        boolean removeExcluded = (excludedChatId != 0L);
        for (Chatter chatter : allActiveChats) {
            // True means the entry is kept. It must not be deleted. It must be a fake, group,
            // tutor, cleared-history or followed-user entry, or have messages. It must not be a
            // left chat when excludeYouLeft is set. Example: a non-deleted one-to-one chat with
            // zero messages and none of those flags is dropped.
            boolean removeThis = !chatter.isDeleted()
                    && (chatter.isFakeChat()
                    || !chatter.isZeroMessages()
                    || chatter.isGroup()
                    || chatter.isTutorChat()
                    || chatter.isClearHistory()
                    || chatter.isFollowedUser()
            )
                    && (!excludeYouLeft || !chatter.isYouLeft());

            // Example: with excludedChatId 42, the entry whose getChatterId is 42 is dropped;
            // equals compares the Long with the autoboxed long by value.
            removeThis = removeThis
                    && (!removeExcluded || !chatter.getChatterId().equals(excludedChatId));
            if (removeThis) {
                filteredChats.add(chatter);
            }
        }
        CysavikApp.getInstance().logTiming("filter after");

        /*
         * Считаем непрочитанные сообщения по чатам и обновляем последнее сообщение
         */
        Map<Long, List<Message>> unreadMessages = new HashMap<>();

        // Unread messages are read from the database on every call and grouped by chat id in one
        // pass, so each entry's count is then a single map lookup.
        List<Message> messages = ChatBase.getUnreadMessages(false);
        CysavikApp.getInstance().logTiming("getUnreadMessages");

        for (Message message : messages) {
            Long chatId = message.getChat();

            List<Message> chatMessages = unreadMessages.get(chatId);
            if (chatMessages == null) {
                chatMessages = new ArrayList<>();
                unreadMessages.put(chatId, chatMessages);
            }
            chatMessages.add(message);
        }
        CysavikApp.getInstance().logTiming("getUnreadMessages messages.size = " + messages.size());

        for (Chatter chatter : filteredChats) {
            List<Message> chatMessages = unreadMessages.get(chatter.getChatterId());
            // Entries with no unread messages get 0; for example, three unread messages whose chat
            // is 7 give the entry with id 7 a count of 3.
            chatter.setSavedCountUnread((chatMessages == null || chatMessages.isEmpty()) ? 0 : chatMessages.size());
            chatter.updatePreparedLastMessage();
        }

        unreadMessages.clear();
        CysavikApp.getInstance().logTiming("updatePreparedLastMessage");

        // Sorting runs last, after counts and previews are updated, so the comparator sees the new
        // values.
        Collections.sort(filteredChats, Chat::compareChatterToChatter);
        CysavikApp.getInstance().logTiming("sort");

        return filteredChats;
    }

    private static ChatterListResult passThrough(ChatterListResult result) throws Exception {
        return result;
    }
}
