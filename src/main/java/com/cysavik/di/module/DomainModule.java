/*
 * Provides the phone-number flow: a PhoneDetector that works on the CommonPool executor and
 * delivers results on the Android main thread, and a PhoneNumberPresenter built on that detector.
 * Neither binding is scoped, so each request creates a new object.
 */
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
    @Provides
    final PhoneNumberPresenter providePhoneNumberPresenter(final PhoneDetector phoneDetector) {
        return new PhoneNumberPresenter(phoneDetector);
    }

    @Provides
    final PhoneDetector providePhoneDetector(
            @Named("CommonPool") final NamedThreadPoolExecutor pool
    ) {
        // Schedulers.from wraps the pool so RxJava work runs on its threads. The executor must be
        // bound under @Named("CommonPool"), or the component will not compile.
        return new PhoneDetector(Schedulers.from(pool), AndroidSchedulers.mainThread());
    }
}
