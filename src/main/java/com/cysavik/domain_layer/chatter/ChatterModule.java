package com.cysavik.domain_layer.chatter;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.share.ARShareInteractor;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor;
import com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor;

import dagger.Provides;

import io.reactivex.z;

import javax.inject.Named;

@dagger.Module
public abstract class ChatterModule {

    @Provides
    public static GetChatterListInteractor provideChatterListInteractor(ChatRepository repository, FollowedUserRepository userRepository) {
        z subscribeOn = io.reactivex.e.a_2.a(CysavikApp.getInstance().commonPool);
        z observeOn = io.reactivex.a.b.a_2.a();
        return new GetChatterListInteractor(subscribeOn, observeOn, repository, userRepository);
    }

    @Provides
    public static ChatterListUpdatesInteractor provideChatterFilterInteractor(
            ChatRepository repository,
            FollowedUserRepository userRepository,
            @Named("ChatterFilterSubject") io.reactivex.subjects.c<String> filterSubject
    ) {
        z subscribeOn = io.reactivex.e.a_2.a(CysavikApp.getInstance().commonPool);
        z observeOn = io.reactivex.a.b.a_2.a();
        return new ChatterListUpdatesInteractor(subscribeOn, observeOn, repository, userRepository, filterSubject);
    }

    @Provides
    public static ChatterOpenInteractor provideChatterRepositoryInteractor(ChatRepository repository) {
        z subscribeOn = io.reactivex.e.a_2.a(CysavikApp.getInstance().commonPool);
        z observeOn = io.reactivex.a.b.a_2.a();
        return new ChatterOpenInteractor(subscribeOn, observeOn, repository);
    }

    @Provides
    public static ChatterPositionInteractor provideChatterInteractor(ChatRepository repository) {
        z subscribeOn = io.reactivex.e.a_2.a(CysavikApp.getInstance().commonPool);
        z observeOn = io.reactivex.a.b.a_2.a();
        return new ChatterPositionInteractor(subscribeOn, observeOn, repository);
    }

    @Provides
    @Named("ChatterFilterSubject")
    public static io.reactivex.subjects.c<String> provideFilterSubject() {
        return io.reactivex.subjects.a_2.a("");
    }

    @Provides
    public static ChatterFilterInteractor provideChatterFilter(@Named("ChatterFilterSubject") io.reactivex.subjects.c<String> subject) {
        return new ChatterFilterInteractor(subject);
    }

    @Provides
    public static ARShareInteractor provideShareInteractor(ChatRepository chatRepository, ApiService apiService) {
        z subscribeOn = io.reactivex.e.a_2.a(CysavikApp.getInstance().commonPool);
        z observeOn = io.reactivex.a.b.a_2.a();
        return new ARShareInteractor(subscribeOn, observeOn, chatRepository, apiService);
    }
}
