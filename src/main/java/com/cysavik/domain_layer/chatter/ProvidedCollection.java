/*
 * Pairs a chatter collection, which may be null and can be reassigned, with the provider it came
 * from, which is fixed at construction.
 */
package com.cysavik.domain_layer.chatter;

import android.support.annotation.Nullable;

import com.cysavik.data_layer.repositories.Provider;

import java.util.Collection;

public class ProvidedCollection<V extends Collection<? extends Chatter>> {
    @Nullable
    public V value;
    public final Provider provider;

    public ProvidedCollection(@Nullable V value, Provider provider) {
        this.value = value;
        this.provider = provider;
    }
}
