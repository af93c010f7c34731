/*
 * Adds a provider, fixed at construction, to the shared chatter query settings, plus a mutable
 * excluded chat id and excludeYouLeft flag.
 */
package com.cysavik.domain_layer.chatter.interactor;

import com.cysavik.data_layer.repositories.Provider;

public final class ChatterListParams extends ChatterParams {
    public final Provider provider;
    public long excludedChatId;
    public boolean excludeYouLeft;

    public ChatterListParams(Provider provider) {
        this.provider = provider;
    }
}
