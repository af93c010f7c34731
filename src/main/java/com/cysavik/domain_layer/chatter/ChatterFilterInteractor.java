package com.cysavik.domain_layer.chatter;

import com.cysavik.basemvp.BaseRequest;

import javax.inject.Inject;

public final class ChatterFilterInteractor extends BaseRequest<Void, String> {
    public io.reactivex.subjects.c<String> filterSubject;

    @Inject
    public ChatterFilterInteractor(io.reactivex.subjects.c<String> filterSubject) {
        this.filterSubject = filterSubject;
    }
}
