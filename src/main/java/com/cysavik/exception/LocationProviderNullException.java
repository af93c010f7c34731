package com.cysavik.exception;

/** No location provider could give the current location. */
public class LocationProviderNullException extends RuntimeException {
    public LocationProviderNullException() {
        super("Location provider is null");
    }
}
