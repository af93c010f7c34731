package com.cysavik.ui.activity;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock, whose SystemClock.sleep also lets the wall clock pass, as on a phone. The app
 * waits 5 ms between the posts of a share to several chats, and stamps each message by
 * System.currentTimeMillis, which under the host runs on the wall clock.
 */
@Implements(SystemClock.class)
public class DeviceSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        ShadowPausedSystemClock.sleep(millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
