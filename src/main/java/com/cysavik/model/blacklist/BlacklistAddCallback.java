package com.cysavik.model.blacklist;

/**
 * Notified when adding to the blacklist succeeds; it has no failure method.
 */
public interface BlacklistAddCallback {
    void onAddToBlacklistSuccess();
}
