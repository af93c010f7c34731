package com.dalromex.core.util;

/**
 * Call timing settings shared by the call screen, the ring player and the session.
 */
public final class RTCConfig {

    /** Seconds a call rings before it counts as not answered. */
    private static final long ANSWER_TIME_INTERVAL = 30;

    private RTCConfig() {
    }

    public static long getAnswerTimeInterval() {
        return ANSWER_TIME_INTERVAL;
    }
}
