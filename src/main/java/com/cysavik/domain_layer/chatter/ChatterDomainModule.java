package com.cysavik.domain_layer.chatter;

import com.cysavik.app.CysavikApp;
import com.cysavik.data_layer.repositories.MessageRepository;
import com.cysavik.domain_layer.MessageLoader;
import com.cysavik.domain_layer.TrueBooleanInteractor;

import dagger.Provides;

import io.reactivex.z;

@dagger.Module
public final class ChatterDomainModule {

    @Provides
    public static TrueBooleanInteractor provideStoryDomainInteractor() {
        z subscribeOn = io.reactivex.e.a_2.a(CysavikApp.getInstance().commonPool);
        z observeOn = io.reactivex.a.b.a_2.a();
        return new TrueBooleanInteractor(subscribeOn, observeOn);
    }

    @Provides
    public static MessageLoader provideDomainInteractor(MessageRepository repository) {
        z subscribeOn = io.reactivex.e.a_2.a(CysavikApp.getInstance().commonPool);
        z observeOn = io.reactivex.a.b.a_2.a();
        return new MessageLoader(subscribeOn, observeOn, repository);
    }
}
