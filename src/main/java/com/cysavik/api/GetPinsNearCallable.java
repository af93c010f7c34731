/*
 * Fetches the pins near one point by running a blocking Retrofit call when used as a Callable.
 * call hands off to fetchPinsNear, which sends the auth header with the point and returns the
 * body's results list when the status is successful. A failed status becomes the service's
 * exception, built from the error body and status code. An IOException goes through the service's
 * IO handler, and a SecurityException becomes NetworkFailException carrying its text.
 */
package com.cysavik.api;

import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.database2.PinModelBase;
import com.cysavik.model.response.PinListResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Response;

public final class GetPinsNearCallable implements Callable {
    final ApiService service;
    final double lat;
    final double lng;

    public GetPinsNearCallable(final ApiService service, final double lat, final double lng) {
        this.service = service;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public Object call() throws Exception {
        return fetchPinsNear();
    }

    /**
     * Call the network method and wait for execution.
     */
    private List<PinModelBase> fetchPinsNear() throws Exception {
        try {
            // A blocking call. Unlike GetPinsCallable, lat and lng go as separate doubles, not a
            // joined string.
            final Response<PinListResponse> response = this.service.api.getPinsNear(ApiService
                    .getAuthHeader(), this.lat, this.lng).execute();
            if (response.isSuccessful()) {
                return response.body().results;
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
