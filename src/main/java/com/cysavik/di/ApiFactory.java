/*
 * Supplies the API client from a NetworkModule as an untyped Dagger factory: create stores the
 * module, and each get asks it again.
 */
package com.cysavik.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiFactory implements Factory {
    /**
     * Holds the module whose provideApiClient runs on every get. Nothing is cached in this class.
     */
    private final NetworkModule component;

    public static ApiFactory create(NetworkModule component) {
        return new ApiFactory(component);
    }

    private ApiFactory(NetworkModule component) {
        this.component = component;
    }

    @Override
    public final Object get() {
        // A null result throws NullPointerException with this message instead of being handed on.
        return Preconditions.checkNotNull(this.component.provideApiClient(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
