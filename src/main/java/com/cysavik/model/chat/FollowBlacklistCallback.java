/*
 * Single-method callback notified when a follow blacklist creation succeeds.
 */
package com.cysavik.model.chat;

public interface FollowBlacklistCallback {
    void onCreateFollowBlacklistSuccess();
}
