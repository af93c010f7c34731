package com.cysavik.util;

import io.reactivex.subscribers.DisposableSubscriber;

/**
 * A disposable subscriber whose callbacks do nothing until overridden, so callers override only
 * the events they care about. Being a Disposable, it can be added to a CompositeDisposable once
 * subscribed.
 */
public class ResultObserver<T> extends DisposableSubscriber<T> {

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
