package com.cysavik.util;

/**
 * The callback handed to openOrCreateTwosomeChat: told of the loaded chat (onNext) or of the
 * failure (onError). Raw on purpose, so Java and Kotlin callers override onNext(Object).
 */
@SuppressWarnings("rawtypes")
public class CallbackSubscriber extends ResultObserver {
}
