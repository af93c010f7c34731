/*
 * Supplies one callback to run on success and one to run on failure.
 */
package com.cysavik.util;

public interface RunnableProvider {

    Runnable getSuccessCallback();

    Runnable getFailureCallback();
}
