package com.cysavik.model.socket;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cysavik.service.SocketIndicator;

/**
 * Binding to SocketIndicator. On connect, stored pendingLiveEvent and pendingStateEvent text is
 * pushed to the service; the stored values stay set.
 */
public class SocketNotificationManager$1 implements ServiceConnection {
    final SocketNotificationManager manager;

    public SocketNotificationManager$1(SocketNotificationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        SocketIndicator.SocketIndicatorBinder originatingBinder = (SocketIndicator.SocketIndicatorBinder) service;
        manager.indicator = originatingBinder.getService();
        if (manager.pendingLiveEvent != null) {
            if (manager.indicator != null) {
                manager.indicator.setUserText(manager.pendingLiveEvent);
            } else {
                manager.pendingLiveEvent = manager.pendingLiveEvent;
            }
        }
        if (manager.pendingStateEvent != null) {
            if (manager.indicator != null) {
                manager.indicator.setChatText(manager.pendingStateEvent);
            } else {
                manager.pendingStateEvent = manager.pendingStateEvent;
            }
        }
    }

    /**
     * The reference is dropped so no further text goes to a disconnected service.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        manager.indicator = null;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        manager.indicator = null;
    }
}
