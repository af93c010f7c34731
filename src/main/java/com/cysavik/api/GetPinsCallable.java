/*
 * Fetches the pins inside a box set by two corner points, blocking on a Retrofit call when run as
 * a Callable. On success it returns the results list from the body. A failed status, an
 * IOException or a SecurityException each leave as an exception, built by the service or as
 * NetworkFailException.
 */
package com.cysavik.api;

import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.database2.PinModelBase;
import com.cysavik.model.response.PinListResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Response;

public final class GetPinsCallable implements Callable {
    final ApiService service;
    final double lat1;
    final double lng1;
    final double lat2;
    final double lng2;

    public GetPinsCallable(final ApiService service, final double lat1, final double lng1, final double lat2, final double lng2) {
        this.service = service;
        this.lat1 = lat1;
        this.lng1 = lng1;
        this.lat2 = lat2;
        this.lng2 = lng2;
    }

    @Override
    public Object call() throws Exception {
        return fetchPins();
    }

    /**
     * Call the network method and wait for execution.
     */
    private List<PinModelBase> fetchPins() throws Exception {
        try {
            // Each corner goes as one string, so lat1 1.5 and lng1 2.0 send "1.5,2.0". Calling
            // execute() blocks this thread until the reply arrives.
            final Response<PinListResponse> response = this.service.api.getPins(ApiService.getAuthHeader(), this.lat1 + "," + this.lng1, this.lat2 + "," + this.lng2).execute();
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
