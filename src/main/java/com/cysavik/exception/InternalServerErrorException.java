package com.cysavik.exception;

/**
 * Reported as a non-fatal for every 5xx answer.
 */
public class InternalServerErrorException extends RuntimeException {
    public InternalServerErrorException(String message) {
        super(message);
    }
}
