/*
 * Loads the AR model list through a blocking Retrofit call when run as a Callable, sending only
 * the auth header. Failures turn into exceptions the same way as the other fetch callables.
 */
package com.cysavik.api;

import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.database2.ARModel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Response;

public final class LoadArModelsCallable implements Callable {
    final ApiService service;

    public LoadArModelsCallable(final ApiService service) {
        this.service = service;
    }

    @Override
    public Object call() throws Exception {
        return fetchArModels();
    }

    private List<ARModel> fetchArModels() throws Exception {
        try {
            final Response<List<ARModel>> response = this.service.api.loadArModels(ApiService.getAuthHeader()).execute();
            if (response.isSuccessful()) {
                // The body itself is the list, unlike the pin calls, which unwrap a results field.
                return response.body();
            } else {
                throw this.service.toApiException(response.errorBody(), response.code());
            }
        } catch (final IOException e) {
            throw this.service.handleIoException(e);
        } catch (final SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
}
