package com.cysavik.api;

/**
 * The Dagger factory type the hand-written executor factories implement.
 */
public interface Factory<T> extends dagger.internal.Factory<T> {
}
