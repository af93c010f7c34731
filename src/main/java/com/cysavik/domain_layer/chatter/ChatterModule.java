/*
 * Dagger module with static providers for the chat-list use cases, the search subject and filter
 * interactor, and an AR share interactor. Every use case gets a new scheduler over the app's
 * common pool for work and the Android main thread for results. The search subject is bound under
 * the name ChatterFilterSubject. This module puts no scope on it, so each request for it creates a
 * new subject.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.share.ARShareInteractor;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor;
import com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor;

import dagger.Provides;

import io.reactivex.Scheduler;

import javax.inject.Named;

@dagger.Module
public abstract class ChatterModule {

    @Provides
    public static GetChatterListInteractor provideGetChatterListInteractor(ChatRepository repository, FollowedUserRepository userRepository) {
        Scheduler subscribeOn = io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool);
        Scheduler observeOn = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
        return new GetChatterListInteractor(subscribeOn, observeOn, repository, userRepository);
    }

    /**
     * The only list provider here that also takes the named search subject, together with the
     * injected repositories.
     */
    @Provides
    public static ChatterListUpdatesInteractor provideChatterListUpdatesInteractor(
            ChatRepository repository,
            FollowedUserRepository userRepository,
            @Named("ChatterFilterSubject") io.reactivex.subjects.Subject<String> filterSubject
    ) {
        Scheduler subscribeOn = io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool);
        Scheduler observeOn = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
        return new ChatterListUpdatesInteractor(subscribeOn, observeOn, repository, userRepository, filterSubject);
    }

    @Provides
    public static ChatterOpenInteractor provideChatterOpenInteractor(ChatRepository repository) {
        Scheduler subscribeOn = io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool);
        Scheduler observeOn = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
        return new ChatterOpenInteractor(subscribeOn, observeOn, repository);
    }

    @Provides
    public static ChatterPositionInteractor provideChatterPositionInteractor(ChatRepository repository) {
        Scheduler subscribeOn = io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool);
        Scheduler observeOn = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
        return new ChatterPositionInteractor(subscribeOn, observeOn, repository);
    }

    @Provides
    @Named("ChatterFilterSubject")
    public static io.reactivex.subjects.Subject<String> provideFilterSubject() {
        // The empty default means subscribers receive "" at once, so a combineLatest over it can
        // emit before any text arrives; ChatterFilterInteractor treats an empty filter as no
        // search.
        return io.reactivex.subjects.BehaviorSubject.createDefault("");
    }

    /**
     * Only the subject is injected; the repositories come straight from ChatRepository.getInstance
     * and FollowedUserRepository.getInstance.
     */
    @Provides
    public static ChatterFilterInteractor provideChatterFilter(@Named("ChatterFilterSubject") io.reactivex.subjects.Subject<String> subject) {
        Scheduler subscribeOn = io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool);
        Scheduler observeOn = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
        return new ChatterFilterInteractor(subscribeOn, observeOn, ChatRepository.getInstance(),
                FollowedUserRepository.getInstance(), subject);
    }

    /**
     * Builds the AR share use case from the injected chat repository and API service on the same
     * scheduler pair.
     */
    @Provides
    public static ARShareInteractor provideShareInteractor(ChatRepository chatRepository, ApiService apiService) {
        Scheduler subscribeOn = io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool);
        Scheduler observeOn = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
        return new ARShareInteractor(subscribeOn, observeOn, chatRepository, apiService);
    }
}
