/*
 * Dagger factory that produces a PhoneNumberPresenter on each get(). It takes a PhoneDetector from
 * its provider and passes it to DomainModule.providePhoneNumberPresenter. Where that detector
 * comes from depends entirely on the provider the component wires in.
 */
package com.cysavik.di.module;

import com.cysavik.domain_layer.PhoneDetector;
import com.cysavik.onboarding.PhoneNumberPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Holds the DomainModule instance since providePhoneNumberPresenter is not static.
 */
public final class DomainServiceFactory implements Factory<PhoneNumberPresenter> {
    private final DomainModule module;

    /**
     * Queried once per presenter, so two presenters share one detector only if this provider is
     * scoped.
     */
    private final Provider<PhoneDetector> phoneDetectorProvider;

    private DomainServiceFactory(final DomainModule module,
                                 final Provider<PhoneDetector> phoneDetectorProvider) {
        this.module = module;
        this.phoneDetectorProvider = phoneDetectorProvider;
    }

    public static DomainServiceFactory create(final DomainModule module,
                                              final Provider<PhoneDetector> phoneDetectorProvider) {
        return new DomainServiceFactory(module, phoneDetectorProvider);
    }

    @Override
    public PhoneNumberPresenter get() {
        // A null result throws NullPointerException with this message instead of being injected.
        return (PhoneNumberPresenter) Preconditions.checkNotNull(this.module.providePhoneNumberPresenter(this.phoneDetectorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

}
