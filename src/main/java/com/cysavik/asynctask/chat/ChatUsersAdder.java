/*
 * Adds users to an existing chat on the server, then mirrors the change locally and announces it.
 * addUsersToChat runs addUsersToChatInto on the common pool and delivers its result on the main
 * thread. The worker posts the user ids to the API, saves the chat through ChatRepository, adds
 * each user to the saved copy and persists it and its new members. It then posts an
 * ADD_OR_REMOVE_USERS ChatChangeEvent and emits the chat that was passed in.
 */
package com.cysavik.asynctask.chat;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.ArrayList;

public final class ChatUsersAdder {


    public static Flowable<Chat> addUsersToChat(@NonNull ArrayList<User> users, @NonNull Chat chat) {
        return Flowable.<Chat>create(emitter -> addUsersToChatInto(users, chat, emitter)
                , BackpressureStrategy.BUFFER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool));

    }

    private static void addUsersToChatInto(ArrayList users, Chat chat, FlowableEmitter emitter) throws Exception {
        try {
            // For users with ids 5 and 9 the body becomes {"users":[5,9]}.
            JsonObject data = new JsonObject();
            JsonArray arr = new JsonArray();

            for (User user : (ArrayList<User>) users) {
                arr.add(new JsonPrimitive(user.getId()));
            }

            data.add("users", arr);

            final long chatId = chat.getId();
            // The server call comes first; if it throws ApiException, nothing is saved locally and
            // no event is posted.
            ApiService.getInstance().addUsersToChat(chatId, data);
            ChatRepository repository = ChatRepository.getInstance();
            Chat updatedChat = repository.saveOrUpdateChat(chat);

            for (User user : (ArrayList<User>) users) {
                // Users are added to the object returned by saveOrUpdateChat, not to the argument.
                updatedChat.addUser(user);
            }

            updatedChat.save();
            updatedChat.saveNewUsersToChatThrowNonFatalCrash();

            Event.ChatChangeEvent event = new Event.ChatChangeEvent(updatedChat, ChatChangeEventType.ADD_OR_REMOVE_USERS);
            repository.postChatEvent(event);

            emitter.onNext(chat);
        }catch (ApiException ex){
            // Only ApiException is forwarded here; other exceptions leave the lambda and reach
            // onError through Flowable.create.
            if (!emitter.isCancelled()) {
                emitter.onError(ex);
            }
        }
        emitter.onComplete();
    }
}
