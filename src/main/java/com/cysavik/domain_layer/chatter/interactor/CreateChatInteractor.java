/*
 * Creates a group chat on the repository inside a Single and reports which requested users did not
 * end up in it. The chat name comes from the users, title and private flag, and an avatar path is
 * passed only if the file exists. The repository call runs synchronously inside the emitter, so it
 * executes on the subscribe scheduler given to the base use case.
 */
package com.cysavik.domain_layer.chatter.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cysavik.api.exception.ApiException;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.util.AppUtils;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class CreateChatInteractor extends BaseUseCase {
    private static final String TAG = "e";

    private ChatRepository chatRepository;

    @Override
    protected final Flowable buildObservable(Object input) {
        final CreateChatRequest request = (CreateChatRequest) input;
        // The creation work is deferred until subscription. An exception other than ApiException
        // escapes the lambda, and Single.create routes it to onError.
        return Single.create((SingleOnSubscribe<Object>) emitter -> {
            createChat(request, emitter);
        }).toFlowable();
    }

    @Inject
    public CreateChatInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler,
            ChatRepository chatRepository) {
        super(subscribeScheduler, observeScheduler);
        this.chatRepository = chatRepository;
    }

    private void createChat(CreateChatRequest request, SingleEmitter emitter) throws Exception {
        try {
            final String avatarFilePath = AppUtils.getFilePathIfExists(request.avatarPath);
            // The name is derived from the member list and title together, with the private flag
            // that this request's constructor always sets to false.
            final String name = Chat.getName(request.users, request.title, request.isPrivate);
            final Chat chat = chatRepository.createGroupChat(name, avatarFilePath, request.users);

            // Collects each requested user missing from the created chat's list, compared with
            // equals. For example, requested A, B and C with chat members A and B yield a list
            // holding only C. The list is empty, not null, when all were added.
            final List<User> newUsers = new ArrayList<>();
            for (User user : request.users) {
                if (!chat.getUserList().contains(user)) newUsers.add(user);
            }

            emitter.onSuccess(new CreateChatResult(chat, newUsers));
        } catch (ApiException e) {
            // The error is dropped when the subscriber has already disposed.
            if (!emitter.isDisposed()) emitter.onError(e);
        }
    }

    public static final class CreateChatRequest {
        final ArrayList<User> users;
        final String title;
        final String avatarPath;
        final boolean isPrivate;

        public CreateChatRequest(ArrayList<User> users, String title,
                String avatarPath) {
            this.users = users;
            this.title = title;
            this.avatarPath = avatarPath;
            this.isPrivate = false;
        }
    }

    /**
     * Pairs the created chat with the requested users absent from it.
     */
    public static final class CreateChatResult {
        @NonNull
        public final Chat chat;
        @Nullable
        public final List<User> newUsers;

        public CreateChatResult(@NonNull Chat chat, @Nullable List<User> newUsers) {
            this.chat = chat;
            this.newUsers = newUsers;
        }
    }
}
