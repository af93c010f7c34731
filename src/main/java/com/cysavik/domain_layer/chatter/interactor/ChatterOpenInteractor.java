/*
 * Turns a request about one chatter into a repository call that removes, leaves or resolves the
 * chat, emitting a Boolean. The branch depends on whether the chatter is a group, a fake chat,
 * already left, or forced open. Removal paths also delete the chat's cached messages from the
 * local message table once the repository reports success. Every emitted value then triggers an
 * app-wide unread badge refresh, so the badge is recomputed only after the local cache has
 * changed.
 */
package com.cysavik.domain_layer.chatter.interactor;

import android.support.annotation.NonNull;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.domain_layer.chatter.Chatter;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ChatterOpenInteractor extends BaseUseCase {
    private static final String TAG = "b";

    private ChatRepository chatRepository;

    @Override
    protected final Flowable buildObservable(Object input) {
        // The input must be a ChatterOpenRequest; any other type fails here with a
        // ClassCastException before a stream exists.
        final ChatterOpenRequest request = (ChatterOpenRequest) input;
        final Chatter chatter = request.chatter;
        Flowable completable;

        if (!chatter.isGroup()) {
            Single<Boolean> single;
            if (chatter.isFakeChat()) {
                // A fake chat only has its chat looked up; no messages are deleted and nothing is
                // removed.
                single = chatRepository.getChatForChatter(chatter);
            } else {
                // A real one-to-one chatter must be a Chat instance for this cast to succeed.
                final Chat chat = (Chat) chatter;
                // Cached messages are deleted only after the repository removal emits, and the
                // repository's Boolean is passed on unchanged.
                single = chatRepository.removeChatByChatter(chat).map(aBoolean -> deleteMessagesAndReturn(chat, aBoolean));
            }
            completable = single.toFlowable();
        } else {
            final Chat chat = (Chat) chatter;
            // A group the user has already left, or a forced open, is deleted outright with its
            // messages. Only the remaining case asks the repository to leave the group, and it
            // keeps the local messages.
            if (chatter.isYouLeft()) {
                completable = removeChat(chat).toFlowable();
            } else if (request.forceOpen) {
                completable = removeChat(chat).toFlowable();
            } else {
                new StringBuilder("leaveChat id = ").append(chat.getId());
                completable = chatRepository.leaveChat(chat).map(isLeft -> passThrough(isLeft)).toFlowable();
            }
        }

        // The side effect runs for each emission on every branch, whatever the Boolean's value.
        return completable.doOnNext((Consumer<Boolean>) aBoolean -> {
            refreshUnreadBadge(aBoolean);
        });
    }

    @Inject
    public ChatterOpenInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler,
            ChatRepository chatRepository) {
        super(subscribeScheduler, observeScheduler);
        this.chatRepository = chatRepository;
    }

    private static void refreshUnreadBadge(Boolean aBoolean) throws Exception {
        CysavikApp.getInstance().updateUnreadBadge();
    }

    private static Boolean deleteMessagesAndReturn(Chat chat, Boolean aBoolean) throws Exception {
        ChatterOpenInteractor.deleteMessages(chat);
        return aBoolean;
    }

    /**
     * Deletes the chat through the repository, then clears its cached messages, keeping the
     * repository's result.
     */
    private Single<Boolean> removeChat(@NonNull final Chat chat) {
        new StringBuilder("removeChat id = ").append(chat.getId());
        return chatRepository.deleteChat(chat).map(wasLeft -> clearMessagesAndPass(chat, wasLeft));
    }

    private static Boolean clearMessagesAndPass(Chat chat, Boolean wasLeft) throws Exception {
        ChatterOpenInteractor.deleteMessages(chat);
        return wasLeft;
    }

    private static void deleteMessages(@NonNull Chat chat) {
        // Selects every cached message whose chat column equals this chat's id. The loop walks a
        // copy of the query result and deletes each row individually.
        List<Message> messages = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder().where(MessageDao.Properties.Chat.eq(chat.getId())).list();
        for (Message message : new ArrayList<>(messages)) message.delete();
    }

    private static Boolean passThrough(Boolean isLeft) throws Exception {
        return isLeft;
    }

    /**
     * Carries the chatter to act on and whether a group should be deleted instead of left.
     */
    public static final class ChatterOpenRequest {
        @NonNull
        Chatter chatter;
        boolean forceOpen;

        public ChatterOpenRequest(@NonNull Chatter chatter, boolean forceOpen) {
            this.chatter = chatter;
            this.forceOpen = forceOpen;
        }
    }
}
