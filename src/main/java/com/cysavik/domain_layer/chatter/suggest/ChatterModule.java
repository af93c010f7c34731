/*
 * Provides the chatter use cases to Dagger, each built with a scheduler over a thread pool and the
 * Android main-thread scheduler, plus the repository or ApiService it needs. The Factory classes
 * in this package call these methods on every get(), so every injection builds a new use case.
 */
package com.cysavik.domain_layer.chatter.suggest;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.asynctask.chat.SuggestUserInteractor;
import com.cysavik.data_layer.repositories.FollowedUserRepository;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

/**
 * Every use case here gets the common pool as its work scheduler and the Android main thread as
 * its second scheduler. The static providers read the pool from CysavikApp, while
 * provideSelfUserLoader takes the injected "CommonPool" executor.
 */
@Module
public final class ChatterModule {

    @Provides
    public static SuggestUserInteractor provideSuggestUserInteractor(ApiService apiService) {
        // Schedulers.from wraps the pool in a new Scheduler on each call, but the executor
        // underneath is the single one held by CysavikApp.
        return new SuggestUserInteractor(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread(),
                apiService);
    }

    @Provides
    public static ChatterListInteractor provideChatterListInteractor(FollowedUserRepository repository) {
        return new ChatterListInteractor(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread(),
                repository);
    }

    @Provides
    public static UpdatesUseCase provideUpdatesUseCase(FollowedUserRepository repository) {
        return new UpdatesUseCase(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread(),
                repository);
    }

    /**
     * Because this method is not static, callers need a ChatterModule instance, which is why
     * CommonPoolUseCaseFactory holds one.
     */
    @Provides
    final SelfUserLoader provideSelfUserLoader(FollowedUserRepository repository,
                                            @Named("CommonPool") NamedThreadPoolExecutor commonPool) {
        // SelfUserLoader takes the repository first and the schedulers after it, the reverse of
        // the other use cases here.
        return new SelfUserLoader(repository,
                Schedulers.from(commonPool),
                AndroidSchedulers.mainThread());
    }

    @Provides
    public static UserFetcher provideUserFetcher(FollowedUserRepository repository) {
        return new UserFetcher(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread(),
                repository);
    }
}
