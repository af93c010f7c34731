/*
 * Result callback for an API request: onSuccess gets a ListHolder, and onError gets an
 * ApiException marked non-null.
 */
package com.cysavik.listeners;

import android.support.annotation.NonNull;

import com.cysavik.api.exception.ApiException;
import com.cysavik.model.blacklist.ListHolder;

public interface ApiCallback {
    void onSuccess(ListHolder listHolder);

    void onError(@NonNull ApiException e);
}
