package com.cysavik.domain_layer.chatter.usecase;

import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.usecase.create.CreateChatResult;
import com.cysavik.util.ProgressObserver;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

/**
 * Creates a group chat with the chosen users, name and avatar on the work scheduler and
 * delivers a CreateChatResult on the result scheduler. Requested users missing from the created
 * chat are reported by name as blocked.
 */
public final class CreateGroupChatUseCase {
    private final Scheduler subscribeScheduler;
    private final Scheduler observeScheduler;
    private final ChatRepository chatRepository;

    public CreateGroupChatUseCase(Scheduler subscribeScheduler, Scheduler observeScheduler, ChatRepository chatRepository) {
        this.subscribeScheduler = subscribeScheduler;
        this.observeScheduler = observeScheduler;
        this.chatRepository = chatRepository;
    }

    public Disposable execute(Params params, ProgressObserver observer) {
        Flowable.fromCallable(() -> createChat(params))
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(observer);
        return observer;
    }

    private CreateChatResult createChat(Params params) throws Exception {
        Chat chat = chatRepository.createGroupChat(params.name, params.avatar, params.users);
        List<User> members = chat.getNotNullUserListThrowNonFatalCrash();
        List<String> blocked = new ArrayList<>();
        for (User user : params.users) {
            if (!members.contains(user)) {
                blocked.add(User.getName(user));
            }
        }
        return new CreateChatResult(chat, blocked);
    }

    public static final class Params {
        final ArrayList<User> users;
        final String name;
        final String avatar;

        public Params(ArrayList<User> users, String name, String avatar) {
            this.users = users;
            this.name = name;
            this.avatar = avatar;
        }
    }
}
