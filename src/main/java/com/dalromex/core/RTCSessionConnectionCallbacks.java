package com.dalromex.core;

import com.dalromex.CallSessionManager;

import org.webrtc.StatsReport;

/**
 * What a call session reports: the room, the other user, messages sent over the call and its end.
 */
public interface RTCSessionConnectionCallbacks {
    void onConnectedToRoom(CallSessionManager.CallParams params);

    void onUserOnline(CallSessionManager.CallParams params, Long userId);

    void onCallAccepted(CallSessionManager.CallParams params, Long userId);

    void onConnectedToUser(CallSessionManager.CallParams params, Long userId);

    void onDisconnectedFromUser(CallSessionManager.CallParams params, Long userId);

    /** reason: see {@link com.dalromex.consts.Consts.ConferenceStatus#getFromReason(int)}. */
    void onSessionClosed(CallSessionManager.CallParams params, Long userId, int reason);

    void onMessage(String message, Long userId);

    void onPeerConnectionStatsReady(StatsReport[] statisticReport);

    void onStandby(CallSessionManager.CallParams params, Long userId, boolean isStandby);
}
