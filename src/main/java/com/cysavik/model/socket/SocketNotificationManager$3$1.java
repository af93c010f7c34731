package com.cysavik.model.socket;

import com.cysavik.util.AppState;

/**
 * Self-rescheduling user heartbeat: every 10 s in foreground, every 50 s in background. It keeps
 * running while the socket is unusable and stops only when cancelled or when the scheduler shuts
 * down.
 */
final class SocketNotificationManager$3$1 implements Runnable {
    final SocketNotificationManager$3 parent;

    SocketNotificationManager$3$1(SocketNotificationManager$3 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        if (parent.manager.userSocketClient != null && parent.manager.userSocketClient.isConnected()) {
            parent.manager.userSocketClient.ping();
            if (parent.manager.isForeground && !AppState.isAppActive()) {
                parent.manager.userSocketClient.send("--online--");
            }
        }
        long delay = parent.manager.isForeground ? 10_000L : 50_000L;
        parent.manager.userHeartbeatTask = parent.manager.scheduleTask(this, delay);
    }
}
