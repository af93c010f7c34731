package com.cysavik.util;

/**
 * The callback handed to openOrCreateTwosomeChat: told of the loaded chat (onNext) or of the
 * failure (onError). Typed on Object, so Java and Kotlin callers override onNext(Object).
 */
public class CallbackSubscriber extends ResultObserver<Object> {
}
