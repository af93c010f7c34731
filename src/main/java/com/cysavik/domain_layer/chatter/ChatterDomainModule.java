/*
 * Dagger module with two static providers, so no module instance is needed. Each call builds a new
 * use case that subscribes on a scheduler over the app's common thread pool and delivers results
 * on the Android main thread.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.app.CysavikApp;
import com.cysavik.data_layer.repositories.MessageRepository;
import com.cysavik.domain_layer.MessageLoader;
import com.cysavik.domain_layer.TrueBooleanInteractor;

import dagger.Provides;

import io.reactivex.Scheduler;

@dagger.Module
public final class ChatterDomainModule {

    @Provides
    public static TrueBooleanInteractor provideTrueBooleanInteractor() {
        Scheduler subscribeOn = io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool);
        Scheduler observeOn = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
        return new TrueBooleanInteractor(subscribeOn, observeOn);
    }

    @Provides
    public static MessageLoader provideMessageLoader(MessageRepository repository) {
        Scheduler subscribeOn = io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool);
        Scheduler observeOn = io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
        return new MessageLoader(subscribeOn, observeOn, repository);
    }
}
