/*
 * A chatter list tagged with its provider; a null list is passed along untouched by the preparing
 * and filtering steps.
 */
package com.cysavik.domain_layer.chatter;

import android.support.annotation.Nullable;

import com.cysavik.data_layer.repositories.Provider;

import java.util.List;

public final class ChatterListResult extends ProvidedCollection<List<? extends Chatter>> {
    public ChatterListResult(@Nullable List<? extends Chatter> value, Provider provider) {
        super(value, provider);
    }
}
