package com.cysavik.di2;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.domain_layer.chatter.ChatterInteractor;
import com.cysavik.domain_layer.chatter.chat.UpdateChatterInteractor;
import com.cysavik.domain_layer.chatter.chat.UpdateChatterTimeInteractor;
import com.cysavik.domain_layer.chatter.user.GetUserInteractor;
import com.cysavik.domain_layer.chatter.user.SyncUsersInteractor;

import dagger.Module;
import dagger.Provides;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The use cases of the main chat list's ChatsPresenter that no other module binds: like the story
 * use cases of SuggestModule, they work on the common pool and answer on the main thread.
 */
@Module
public abstract class ChatsModule {

    private static Scheduler work() {
        return Schedulers.from(CysavikApp.getInstance().commonPool);
    }

    @Provides
    static ChatterInteractor provideChatterInteractor() {
        return new ChatterInteractor(work(), AndroidSchedulers.mainThread(), ChatRepository.getInstance());
    }

    @Provides
    static UpdateChatterInteractor provideUpdateChatterInteractor() {
        return new UpdateChatterInteractor(work(), AndroidSchedulers.mainThread(), ChatRepository.getInstance());
    }

    @Provides
    static UpdateChatterTimeInteractor provideUpdateChatterTimeInteractor() {
        return new UpdateChatterTimeInteractor(work(), AndroidSchedulers.mainThread(), ChatRepository.getInstance());
    }

    @Provides
    static SyncUsersInteractor provideSyncUsersInteractor() {
        return new SyncUsersInteractor(work(), AndroidSchedulers.mainThread(), FollowedUserRepository.getInstance());
    }

    @Provides
    static GetUserInteractor provideGetUserInteractor() {
        return new GetUserInteractor(work(), AndroidSchedulers.mainThread(), ApiService.getInstance());
    }
}
