// Stand-in for codebutler android-websockets HttpResponseException: the HTTP status of a refused websocket handshake.
package com.codebutler.android_websockets.http_client_utils;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
