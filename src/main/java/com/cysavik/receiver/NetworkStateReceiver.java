/*
 * Reacts to a network change according to AppUtils.isNetworkAvailable. When the network is
 * available it posts ChatCloseEvent, starts the background service, refreshes sockets if appModel
 * exists, starts chat sync if needed, and marks pending message statuses when the throttle allows.
 * When it is not, it only posts ChatOpenEvent.
 */
package com.cysavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.ChatSyncTask;
import com.cysavik.events.Event;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppUtils.isNetworkAvailable(context)) {
            EventBus.getDefault().post(new Event.ChatCloseEvent());
            CysavikApp.getInstance().startBackgroundService();
            // When the app has no appModel, the socket refresh is skipped and the remaining steps
            // still run.
            SocketNotificationManager socketNotificationManager = CysavikApp.getInstance().appModel;
            if(socketNotificationManager != null) {
                socketNotificationManager.refreshSockets();
            }
            ChatSyncTask.startIfNeeded();
            MessageStatusMarker instance = MessageStatusMarker.getInstance();
            // markPendingStatuses runs only when isAllowedByThrottle returns true for this key and
            // 5000L. The instance above is fetched either way.
            if(AppUtils.isAllowedByThrottle("fsiafiasd9f87a9sd789822", 5000L)) {
                CysavikApp.getInstance().markPendingStatuses(instance);
            }
        }else{
            EventBus.getDefault().post(new Event.ChatOpenEvent());
        }
    }
}
