/*
 * Abstract base that stores the given ApiService for subclass use.
 */
package com.cysavik.data_layer.repositories;

import com.cysavik.api.ApiService;

public abstract class BaseRepository {
    protected ApiService api;

    public BaseRepository(ApiService api) {
        this.api = api;
    }
}
