package com.cysavik.exception;

/**
 * Reported as a non-fatal when more than one chat fragment sits in the fragment manager.
 */
public class SomeChatFragment extends RuntimeException {
    public SomeChatFragment(String message) {
        super(message);
    }
}
