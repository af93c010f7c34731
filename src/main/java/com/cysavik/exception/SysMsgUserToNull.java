package com.cysavik.exception;

/**
 * Reported as a non-fatal when a system message names no target user.
 */
public class SysMsgUserToNull extends RuntimeException {
    public SysMsgUserToNull(String message) {
        super(message);
    }
}
