/*
 * Unchecked exception that carries any throwable as its cause, handing it to RuntimeException.
 */
package com.cysavik.service.download.exception;

public class DownloadException extends RuntimeException {
    public DownloadException(Throwable e) {
        super(e);
    }
}
