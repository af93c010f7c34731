package com.cysavik.di.module;

import com.cysavik.domain_layer.PhoneDetector;
import com.cysavik.onboarding.PhoneNumberPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Holds the DomainModule instance since provideDomainService is not static.
 */
public final class DomainServiceFactory implements Factory<PhoneNumberPresenter> {
    private final DomainModule module;

    private final Provider<PhoneDetector> repositoryProvider;

    private DomainServiceFactory(final DomainModule module,
                                 final Provider<PhoneDetector> domainRepository) {
        this.module = module;
        this.repositoryProvider = domainRepository;
    }

    public static DomainServiceFactory create(final DomainModule module,
                                              final Provider<PhoneDetector> domainRepository) {
        return new DomainServiceFactory(module, domainRepository);
    }

    /**
     * Each get() reads one PhoneDetector from the provider and returns a new PhoneNumberPresenter.
     * A null presenter throws NullPointerException.
     */
    @Override
    public PhoneNumberPresenter get() {
        return (PhoneNumberPresenter) Preconditions.checkNotNull(this.module.provideDomainService(this.repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

}
