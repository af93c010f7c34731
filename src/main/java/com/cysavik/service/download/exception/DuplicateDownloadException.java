/*
 * Unchecked marker exception without message or cause, recognised only by its type.
 */
package com.cysavik.service.download.exception;

public class DuplicateDownloadException extends RuntimeException {
}
