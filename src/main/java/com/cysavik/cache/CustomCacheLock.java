package com.cysavik.cache;

/**
 * Its class object is the lock under which the main cache database is opened and upgraded, so
 * two tasks never build open helpers on the same file at once.
 */
final class CustomCacheLock {

    private CustomCacheLock() {
    }
}
