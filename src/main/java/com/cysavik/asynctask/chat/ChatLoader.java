/*
 * Loads the chat for a user id off the main thread and delivers it as one ChatLoadResult on the
 * Android main thread. loadChat wraps loadChatInto in a buffered Flowable that is subscribed on
 * the app's common pool. loadChatInto first looks the chat up in the local Chat store, and asks
 * ChatRepository only when nothing is found there. The muted, draft and isNew values pass through
 * unchanged into the result.
 */
package com.cysavik.asynctask.chat;

import android.support.annotation.NonNull;

import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

public final class ChatLoader {

    /**
     * Bundles the loaded chat with the caller's muted flag, draft text and isNew flag so that
     * subscribers receive them together; only chat is final.
     */
    public static final class ChatLoadResult {
        @NonNull
        public final Chat chat;
        public boolean muted;
        public String draft;
        public boolean isNew;

        public ChatLoadResult(@NonNull Chat chat, boolean muted, String draft, boolean isNew) {
            this.chat = chat;
            this.muted = muted;
            this.draft = draft;
            this.isNew = isNew;
        }
    }

    /**
     * subscribeOn puts loadChatInto on the common pool, and observeOn moves the onNext and
     * terminal events to the main thread.
     */
    public static Flowable<ChatLoadResult> loadChat(@NonNull Long userId, boolean muted, String draft, boolean isNew, boolean forceLocal) {
        return Flowable.<ChatLoadResult>create(emitter -> loadChatInto(userId, muted, draft, isNew, forceLocal, emitter)
                , BackpressureStrategy.BUFFER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool));
    }

    /**
     * A chat found locally by user id is emitted and completed before the method returns.
     */
    private static void loadChatInto(Long userId, boolean muted, String draft, boolean isNew, boolean forceLocal, FlowableEmitter emitter) throws Exception {
        Chat chat;
        try {
            Chat localChat = Chat.getChatByUserId(userId);
            if (localChat != null) {
                chat = localChat;
                emitter.onNext(new ChatLoadResult(chat, muted, draft, isNew));
                emitter.onComplete();
                return;
            }
            // With forceLocal set the repository's getChatByLongId is used, otherwise
            // fetchChatById; the result is wrapped without a null check.
            chat = forceLocal ? ChatRepository.getInstance().getChatByLongId(userId)
                    : ChatRepository.getInstance().fetchChatById(userId);
            emitter.onNext(new ChatLoadResult(chat, muted, draft, isNew));
        }catch (ApiException ex){
            // Only ApiException is handled here; any other exception leaves the lambda, and
            // Flowable.create passes it to onError.
            if (!emitter.isCancelled()) {
                emitter.onError(ex);
            }
        }
        emitter.onComplete();
    }
}
