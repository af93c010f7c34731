package com.cysavik.util;

/**
 * The subscriber handed to use cases and download tasks: progress or results arrive in onNext,
 * then onComplete or onError. Every callback is a no-op unless overridden.
 */
public class ProgressObserver<T> extends ResultObserver<T> {
}
