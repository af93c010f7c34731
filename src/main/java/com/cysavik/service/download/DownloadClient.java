/*
 * Keeps a client-side handle to the in-process download service and forwards download tasks to it.
 * The constructor binds the service only in the app's main process; in any other process it
 * reports a non-fatal error and never binds. Until the binding connects, tasks wait in
 * pendingTasks and are handed over in order on connection. cancelTask and subscribe act on the
 * bound service directly.
 */
package com.cysavik.service.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cysavik.app.CysavikApp;
import com.cysavik.exception.NonFatalException;
import com.cysavik.service.download.subscribers.SubscriberFactory;
import com.cysavik.service.download.tasks.BaseDownloadTask;
import com.cysavik.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadClient {

    public static final String TAG = "c";
    /**
     * Tasks added before the service connects; emptied both when they are forwarded and when the
     * connection is lost.
     */
    private List<BaseDownloadTask> pendingTasks;
    private Context context;
    private DownloadServiceApi service;

    public DownloadClient(Context context) {
        this.context = context;
        pendingTasks = new ArrayList<>();

        // The process is identified by the name of this pid, compared with the package name, so a
        // client built in a secondary process never binds.
        String processName = AppUtils.getProcessName(context, android.os.Process.myPid());
        new StringBuilder("constructor ")
                .append(processName)
                .append(" getPackageName ")
                .append(context.getPackageName());
        if (processName.equals(context.getPackageName())) {
            this.context.bindService(new Intent(this.context, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            CysavikApp.reportNonFatal(new NonFatalException("Downloader binding into remote process " + processName));
        }
    }

    /**
     * Callbacks arrive after bindService; only a LocalBinder, which exists for a service in this
     * same process, is accepted.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            if (obj instanceof DownloadService.LocalBinder) {
                DownloadService.LocalBinder binder = (DownloadService.LocalBinder) obj;
                DownloadClient.this.service = binder.getService();
                // Queued tasks reach the service in the order addTask received them, before the
                // list is cleared.
                for (BaseDownloadTask task : DownloadClient.this.pendingTasks) {
                    DownloadClient.this.service.addTask(task);
                }
                DownloadClient.this.pendingTasks.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            DownloadClient.this.service = null;
            // Tasks still queued at disconnect are dropped and not replayed on a later reconnect.
            DownloadClient.this.pendingTasks.clear();
        }
    };

    public final void addTask(BaseDownloadTask task) {
        new StringBuilder("addTask ").append(task.getTaskId());
        // A null service means not yet connected, or disconnected, so the task is held until
        // onServiceConnected.
        if (service == null) {
            pendingTasks.add(task);
        } else {
            service.addTask(task);
        }
    }

    public final void cancelTask(int taskId) {
        service.cancelTask(taskId);
    }

    public final void subscribe(Class tClass, SubscriberFactory factory) {
        // Before the service connects this call is silently ignored; subscribers are not queued.
        if (this.service != null) {
            service.subscribe(tClass, factory);
        }
    }
}
