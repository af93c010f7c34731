/*
 * Fixed input for building a chatter list: how to query chats, how to query followed users, and
 * whether group chats are dropped.
 */
package com.cysavik.domain_layer.chatter;

import android.support.annotation.NonNull;

import com.cysavik.domain_layer.chatter.interactor.ChatterListParams;
import com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor;

public final class ChatterListParameter {
    /**
     * Given to the chat repository query, and read for excludedChatId and excludeYouLeft when
     * entries are filtered.
     */
    @NonNull
    final ChatterListParams source;

    @NonNull
    final ChatterListInteractor.Params options;

    /**
     * False with the two-argument constructor; when true, group entries are removed, and the chat
     * merge in GetChatterListInteractor also receives it.
     */
    final boolean ignoreGroups;

    public ChatterListParameter(
            @NonNull ChatterListParams source,
            @NonNull ChatterListInteractor.Params options
    ) {
        this.source = source;
        this.options = options;
        this.ignoreGroups = false;
    }

    /**
     * The Boolean is unboxed, so passing null throws NullPointerException.
     */
    public ChatterListParameter(
            @NonNull ChatterListParams source,
            @NonNull ChatterListInteractor.Params options,
            Boolean ignoreGroups
    ) {
        this.source = source;
        this.options = options;
        this.ignoreGroups = ignoreGroups;
    }
}
