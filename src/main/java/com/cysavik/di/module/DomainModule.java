package com.cysavik.di.module;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.domain_layer.PhoneDetector;
import com.cysavik.onboarding.PhoneNumberPresenter;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

@Module(includes = CoreModule.class)
public final class DomainModule {
    /**
     * Wraps whatever PhoneDetector the graph supplies in a new presenter.
     */
    @Provides
    final PhoneNumberPresenter provideDomainService(final PhoneDetector repository) {
        return new PhoneNumberPresenter(repository);
    }

    /**
     * Needs the executor bound as "CommonPool". Detection runs there and results return on the
     * main thread.
     */
    @Provides
    final PhoneDetector provideDomainRepository(
            @Named("CommonPool") final NamedThreadPoolExecutor pool
    ) {
        return new PhoneDetector(Schedulers.from(pool), AndroidSchedulers.mainThread());
    }
}
