package com.cysavik.model.blacklist;

/**
 * Notified when removing from the blacklist succeeds; it has no failure method.
 */
public interface BlacklistRemoveCallback {
    void onRemoveFromBlacklistSuccess();
}
