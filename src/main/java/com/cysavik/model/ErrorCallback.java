/*
 * Single-method callback that carries no error details.
 */
package com.cysavik.model;

public interface ErrorCallback {
    void onError();
}
