/*
 * Dagger factory for PhoneDetector. Each get() fetches the executor from poolProvider and hands it
 * to DomainModule.providePhoneDetector, which wraps it in an RxJava scheduler and pairs it with
 * the main-thread scheduler.
 */
package com.cysavik.di.module;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.domain_layer.PhoneDetector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Keeps the DomainModule instance because providePhoneDetector is an instance method.
 */
public final class DomainRepositoryFactory implements Factory<PhoneDetector> {
    private final DomainModule module;

    /**
     * Must yield the CommonPool executor. It is read again on every get() and is not cached here.
     */
    private final Provider<NamedThreadPoolExecutor> poolProvider;

    private DomainRepositoryFactory(final DomainModule module,
                                    final Provider<NamedThreadPoolExecutor> commonPool) {
        this.module = module;
        this.poolProvider = commonPool;
    }

    public static DomainRepositoryFactory create(final DomainModule module,
                                                 final Provider<NamedThreadPoolExecutor> commonPool) {
        return new DomainRepositoryFactory(module, commonPool);
    }

    @Override
    public PhoneDetector get() {
        // A null detector from the module fails fast with NullPointerException carrying this
        // message.
        return (PhoneDetector) Preconditions.checkNotNull(this.module.providePhoneDetector(this.poolProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
