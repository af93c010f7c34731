/*
 * Supplies the Integer result observer to attach for a single item of type T.
 */
package com.cysavik.service.download.subscribers;

import com.cysavik.util.ResultObserver;

public interface SubscriberFactory<T> {
    ResultObserver<Integer> obtainSubscriber(T item);
}
