package com.cysavik.domain_layer.chatter;

import io.reactivex.subjects.Subject;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Holds the shared chat-list filter subject: text pushed into it narrows the chatter list that
 * ChatterFilterInteractor emits.
 */
public final class ChatterFilter {
    public final Subject<String> filterSubject;

    @Inject
    public ChatterFilter(@Named("ChatterFilterSubject") Subject<String> filterSubject) {
        this.filterSubject = filterSubject;
    }
}
