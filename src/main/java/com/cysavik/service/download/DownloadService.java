/*
 * Runs downloads in-process on ThinDownloadManager, grouping download requests (subtasks) under
 * tasks and reporting progress in a foreground notification. addTask checks and registers a task,
 * then queues each subtask on mainScheduler, where startSubTask builds a request and records it in
 * subTaskMap under its download id. Manager callbacks are pushed into RxJava subjects and handled
 * on the callbacks or progress executors, which update tasks, drop finished entries and call
 * stopIfIdle. Once no subtask is running or still queued, stopIfIdle clears the tasks and removes
 * the foreground notification. Every notification change runs on the main looper via
 * NotificationHandler.
 */
package com.cysavik.service.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.cysavik.app.CysavikApp;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.cnsn.R;
import com.cysavik.service.download.exception.AlreadyLoadingException;
import com.cysavik.service.download.exception.DuplicateDownloadException;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.subscribers.SubscriberFactory;
import com.cysavik.service.download.tasks.BaseDownloadSubTask;
import com.cysavik.service.download.tasks.BaseDownloadTask;
import com.cysavik.ui.activity.StoreActivity;
import com.cysavik.util.ProgressObserver;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.ThinDownloadManager;

import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

public class DownloadService extends Service implements DownloadServiceApi, com.thin.downloadmanager.DownloadStatusListenerV1 {
    public static final String TAG = "DownloadService";

    @Inject
    @Named("DownloadServiceMain")
    NamedThreadPoolExecutor mainScheduler;

    @Inject
    @Named("DownloadServiceCallbacks")
    NamedThreadPoolExecutor callbacksScheduler;

    @Inject
    @Named("DownloadServiceProgress")
    NamedThreadPoolExecutor progressScheduler;

    @Inject
    ThinDownloadManager downloadManager;

    /**
     * Returned to every bind; clients in this process cast it back to get this service object.
     */
    private IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * sub task map where key is download id
     */
    private ConcurrentHashMap<Integer, BaseDownloadSubTask> subTaskMap;

    /**
     * tasks map where key is task id
     */
    private ConcurrentHashMap<Integer, BaseDownloadTask> taskMap;
    /**
     * Bound to the main looper, so posted notification work runs on the main thread.
     */
    private NotificationHandler handler;
    /**
     * Set only after startForeground succeeds and cleared by scheduleForegroundStop; progress
     * updates are sent only while it is true.
     */
    private boolean notificationShown;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private PublishSubject<DownloadRequest> requestSubject;
    private PublishSubject<DownloadFailure> failureSubject;
    private io.reactivex.subjects.BehaviorSubject<ProgressEvent> progressSubject;

    /**
     * Sum of the per-task progress values last used for the notification, not an average.
     */
    private int totalProgress = 0;

    /**
     * Subtasks queued on mainScheduler whose ids are not yet in subTaskMap. Guarded by subTaskMap.
     */
    private int startingSubTasks = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection has to come first, because the subjects below wrap the injected executors with
        // Schedulers.from.
        dagger.android.AndroidInjection.inject(this);

        subTaskMap = new ConcurrentHashMap<>();
        taskMap = new ConcurrentHashMap<>();
        handler = new NotificationHandler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationShown = false;

        requestSubject = PublishSubject.create();
        // A completion first becomes a final progress event in publishRequest, then is handled by
        // onRequestComplete on the callbacks executor.
        requestSubject
                .observeOn(io.reactivex.schedulers.Schedulers.from(callbacksScheduler))
                .map(this::publishRequest)
                .subscribe(this::onRequestComplete);

        progressSubject = io.reactivex.subjects.BehaviorSubject.create();
        // Progress events are handled one step at a time on progressScheduler; the map result is
        // dropped, as the work is done for its side effects.
        progressSubject
                .observeOn(io.reactivex.schedulers.Schedulers.from(progressScheduler))
                .map(this::updateTotalProgress)
                .subscribe();

        failureSubject = PublishSubject.create();
        failureSubject.
                observeOn(io.reactivex.schedulers.Schedulers.from(callbacksScheduler))
                .subscribe(this::onRequestFailed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills a started instance, it is not recreated with a new start.
        return START_NOT_STICKY;
    }

    /**
     * this method triggers in callbacks thread
     *
     * @param request {@link DownloadRequest}
     */
    private DownloadRequest publishRequest(DownloadRequest request) throws Exception {
        // A complete ProgressEvent carries progress 100, so the finished subtask's share is set to
        // full before completion handling.
        progressSubject.onNext(new ProgressEvent(request));
        return request;
    }

    /**
     * this method triggers in callbacks thread
     *
     * @param request {@link DownloadRequest}
     */
    @WorkerThread
    private void onRequestComplete(DownloadRequest request) throws Exception {
        // The request id may be missing from subTaskMap, or its task from taskMap, once they were
        // already cleaned up.
        final    BaseDownloadSubTask subTask;
        // Read under the same lock that startSubTask holds while adding the entry, so a completion
        // for a just-added id sees it.
        synchronized (subTaskMap) {
            subTask = subTaskMap.get(request.getDownloadId());
        }
        if (subTask == null) {
            return;
        }
        // The parent task is already gone, for example after stopIfIdle cleared taskMap, so only
        // the stale subtask entry is dropped.
        if (taskMap.get(subTask.taskId) == null) {
            subTaskMap.remove(request.getDownloadId());
            stopIfIdle();
            return;
        }
        taskMap.get(subTask.taskId).onSubTaskComplete(request.getDownloadId());
        // A task leaves taskMap only once it reports idle, so tasks with other subtasks still
        // running stay counted.
        if (taskMap.get(subTask.taskId).isIdle()){
            taskMap.remove(subTask.taskId);
        }
        subTaskMap.remove(request.getDownloadId());
        new StringBuilder("onDownloadComplete, left tasks size = ")
                .append(subTaskMap.size())
                .append(", download id = ")
                .append(subTask.getDownloadId())
                .append(", task id = ")
                .append(subTask.taskId);

        // Called after the subtask entry is removed, so the last completion can find both counters
        // at zero.
        stopIfIdle();
    }

    @WorkerThread
    private Integer updateTotalProgress(ProgressEvent event) throws Exception {
        // Events for unknown download ids, or for subtasks whose task is gone, change nothing and
        // return the previous total.
        BaseDownloadSubTask subTask = subTaskMap.get(event.request.getDownloadId());
        if (subTask != null) {
            BaseDownloadTask task = taskMap.get(subTask.taskId);
            if (task != null) {
                // Running events are scaled by the task weight, but the final one is stored as 100
                // unscaled; for example 40 with weight 0.5 stores 20, while completion stores 100.
                subTask.setProgress(event.complete ? event.progress : (int) (event.progress * task.getWeight()));
                task.updateProgress();
                int result = 0;
                for (Map.Entry<Integer, BaseDownloadTask> entry : taskMap.entrySet()) {
                    result += entry.getValue().progress;
                }
                // Totals that moved by less than 5 are skipped and totalProgress is left as it
                // was; with a stored 90, a new sum of 93 returns -1 and 95 is accepted.
                if (Math.abs(result - totalProgress) < 5) {
                    return -1;
                }

                new StringBuilder("totalProgress = ").append(result / Math.max(1, taskMap.size()));
                totalProgress = result;
                final int taskCount = taskMap.size();
                if (taskCount > 0 && totalProgress >= 0 && notificationShown && notificationBuilder != null) {
                    // The notification shows the average per task; for two tasks at 60 and 30 the
                    // total is 90 and the bar shows 45.
                    final int progress = totalProgress / taskCount;
                    handler.sendMessage(handler.obtainMessage(NotificationHandler.UPDATE_NOTIFICATION_PROGRESS_MESSAGE, progress));
                }
            }
        }
        return totalProgress;
    }

    /**
     * this method triggers in callbacks thread
     *
     * @param failure failed request and its error message
     */
    @WorkerThread
    private void onRequestFailed(DownloadFailure failure) throws Exception {
        // Any exception in these steps is printed and swallowed instead of reaching the subscriber
        // chain.
        try {
            BaseDownloadSubTask subTask;
            synchronized (subTaskMap) {
                subTask = subTaskMap.get(failure.request.getDownloadId());
            }
            // The error goes to the subtask and then to its task; the task is dropped from taskMap
            // only once it reports idle.
            subTask.onError(new Throwable(failure.errorMessage));
            BaseDownloadTask task = taskMap.get(subTask.taskId);
            task.onSubTaskError(new Throwable(failure.errorMessage));
            if (task.isIdle()){
                taskMap.remove(subTask.taskId);
            }
            subTaskMap.remove(failure.request.getDownloadId());
            new StringBuilder("onDownloadFailed, left tasks size = ").append(subTaskMap.size()).append(", download id = ").append(subTask.getDownloadId());
            stopIfIdle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void addTask(BaseDownloadTask task) {
        new StringBuilder("addTask, taskId = ")
                .append(task.getTaskId())
                .append(" Thread ")
                .append(Thread.currentThread().getName());
        // A task with no subtasks fails at once with DuplicateDownloadException; one whose id is
        // already in taskMap fails with AlreadyLoadingException.
        if (task.getSubTasks().size() == 0) {
            task.onSubTaskError(new DuplicateDownloadException());
        } else if (taskMap.containsKey(task.getTaskId())) {
            task.onSubTaskError(new AlreadyLoadingException());
        } else {
            // Stored before the space check. On low space the task is removed again with all
            // subtasks marked ERROR, none enter subTaskMap, and stopIfIdle is not called.
            synchronized (subTaskMap) {
                // Registering the task and counting its subtasks as starting in one locked step
                // keeps stopIfIdle, which checks under the same lock, from treating the service as
                // idle while these subtasks are still queued.
                taskMap.put(task.getTaskId(), task);
                startingSubTasks += task.getSubTasks().size();
            }
            List<BaseDownloadSubTask> subTasks = task.getSubTasks();
            // Free bytes are divided twice by 1024 with integer division, so 52,428,799 bytes give
            // 49 and the task is refused.
            long availableSize = Environment.getExternalStorageDirectory().getFreeSpace() / 1024l / 1024l;
            if (availableSize < 50) {
                for (BaseDownloadSubTask subTask : subTasks) {
                    subTask.status = BaseDownloadSubTask.TASK_STATUS.ERROR;
                }
                synchronized (subTaskMap) {
                    taskMap.remove(task.getTaskId());
                    startingSubTasks -= subTasks.size();
                }
                task.onSubTaskError(new LowMemoryException());
                return;
            }
            for (BaseDownloadSubTask subTask : subTasks) {
                // Each subtask starts in a separate job on mainScheduler; the task stays
                // registered while they wait.
                mainScheduler.submit(() -> startSubTask(subTask, task));
            }
        }
    }

    /**
     * Builds one request, may post the foreground notification, and then registers the subtask
     * under the id the manager assigns.
     */
    private BaseDownloadSubTask startSubTask(BaseDownloadSubTask subTask, BaseDownloadTask task) throws Exception {
        ConcurrentHashMap<Integer, BaseDownloadSubTask> map = subTaskMap;
        final boolean showNotification = task.showNotification;
        BaseDownloadTask.NOTIFICATION_TYPE type = task.notificationType;
        com.thin.downloadmanager.DefaultRetryPolicy retryPolicy = new com.thin.downloadmanager.DefaultRetryPolicy(2);
        DownloadRequest downloadRequest = new DownloadRequest(subTask.downloadUrl);
        downloadRequest.setDestinationURI(subTask.destUrl);
        downloadRequest.setRetryPolicy(retryPolicy);
        downloadRequest.setPriority(DownloadRequest.Priority.HIGH);
        // This service receives the request's completion, failure and progress callbacks.
        downloadRequest.setStatusListener(this);

        if (showNotification) {
            new StringBuilder("showNotification isNotificationShown ")
                    .append(notificationShown);
            String title = "";
            String message = "";
            PendingIntent pendingIntent = null;
            // Sticker types open StoreActivity, and messages send the "com.cysavik.DOWNLOAD_CLICK"
            // broadcast. Other types get empty texts and a null intent.
            if (type.equals(BaseDownloadTask.NOTIFICATION_TYPE.TYPE_STICKER) ||
                    type.equals(BaseDownloadTask.NOTIFICATION_TYPE.TYPE_STICKER_PACK)) {
                title = getString(R.string.download_sticker_title);
                message = getString(R.string.download_sticker_content);
                Intent intent = new Intent(this, StoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            } else if (type.equals(BaseDownloadTask.NOTIFICATION_TYPE.TYPE_MESSAGE)) {
                title = getString(R.string.download_file_title);
                message = getString(R.string.download_sticker_content);
                Intent intent = new Intent("com.cysavik.DOWNLOAD_CLICK");
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            final String finalTitle = title;
            final String finalMessage = message;
            final PendingIntent finalPendingIntent = pendingIntent;
            // The flag is read here, off the main thread, while the post runs later, so several
            // subtasks may each post a show before the first one sets it.
            if (!notificationShown) {
                handler.post(() -> showForegroundNotification(finalTitle, finalMessage, finalPendingIntent, TYPE_DOWNLOADING));
            }
        }
        // Adding to the manager, setting the id, decrementing the starting count and filling the
        // map all happen under one lock, so readers holding it see the count and the map change
        // together.
        synchronized (map) {
            int downloadId = downloadManager.add(downloadRequest);
            subTask.setDownloadId(downloadId);
            startingSubTasks--;
            // The value put returns, normally null, is only the Future's result and is not used.
            return map.put(downloadId, subTask);
        }
    }

    @Override
    public final void cancelTask(int taskId) {
        // Unknown task ids are ignored; only subtasks already in subTaskMap are cancelled, so
        // subtasks still queued on mainScheduler keep going.
        if (taskMap.containsKey(taskId)) {
            BaseDownloadTask task = taskMap.get(taskId);
            List<BaseDownloadSubTask> subTasks = task.getSubTasks();
            for (BaseDownloadSubTask subTask : subTasks) {
                if (subTaskMap.containsKey(subTask.getDownloadId())) {
                    downloadManager.cancel(subTask.getDownloadId());
                }
            }
        }
    }

    @Override
    public final void subscribe(Class tClass, SubscriberFactory factory) {
        // Only tasks whose runtime class equals tClass exactly get a subscriber; subclasses do not
        // match.
        for (BaseDownloadTask task : taskMap.values()) {
            if (task.getClass().equals(tClass)) {
                try {
                    // The public obtainSubscriber method is found by the item's runtime class as
                    // its parameter type; if the lookup or call fails, the error is printed and
                    // that task is skipped.
                    Method method = factory.getClass().getMethod("obtainSubscriber", task.getItem().getClass());
                    task.setSubscriber((ProgressObserver) method.invoke(factory, task.getItem()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onDownloadComplete(DownloadRequest request) {
        new StringBuilder("onDownloadComplete, id = ").append(request.getDownloadId());
        requestSubject.onNext(request);
    }

    @Override
    public final void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
        new StringBuilder("onDownloadFailed, id = ").append(request.getDownloadId()).append(" ").append(errorMessage);
        failureSubject.onNext(new DownloadFailure(request, errorCode, errorMessage));
    }

    @Override
    public final void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
        progressSubject.onNext(new ProgressEvent(request, progress));
    }

    private void stopIfIdle() {
        synchronized (subTaskMap) {
            // Idle means no subtask is in flight and none is still queued to start.
            if (subTaskMap.size() == 0 && startingSubTasks == 0) {
                taskMap.clear();
                scheduleForegroundStop();
                handler.postDelayed(this::logTaskCount, 30);
            }
        }
    }

    private void logTaskCount() {
        final int size = subTaskMap.size();
    }

    /**
     * this MUST triggers on main thread
     */
    @MainThread
    private void showForegroundNotification(String title, String message, PendingIntent pendingIntent, int notificationId) {
        // Built with a 0–100 progress bar that starts at 0; NotificationHandler later updates this
        // same builder.
        notificationBuilder = new Notification
                .Builder(CysavikApp.getInstance().getApplicationContext())
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setProgress(100, 0, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the notification is given a channel id.
            notificationBuilder.setChannelId("channel_id_download");
        }
        Notification notification;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notification = notificationBuilder.getNotification();
            } else {
                notification = notificationBuilder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CysavikApp.reportNonFatal(new RuntimeException("createNotification " + e.getMessage() + " " + e.toString()));
            return;
        }

        notificationShown = true;
        // The id is TYPE_DOWNLOADING, the same id that progress updates pass to notify, so those
        // updates replace this notification.
        startForeground(notificationId, notification);
    }

    private void scheduleForegroundStop() {
        // The flag is cleared at once so no further progress updates are sent, while
        // stopForeground runs 10 ms later on the main thread.
        notificationShown = false;
        handler.postDelayed(this::stopForegroundNotification, 10);
    }

    @MainThread
    private void stopForegroundNotification() {
        stopForeground(true);
    }

    private static final int TYPE_DOWNLOADING = 13;

    final class LocalBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * One progress report; the one-argument constructor marks the final report with progress 100
     * and complete set.
     */
    private final static class ProgressEvent {
        DownloadRequest request;
        boolean complete;
        int progress;

        ProgressEvent(DownloadRequest r, int progress) {
            this.request = r;
            this.progress = progress;
        }

        ProgressEvent(DownloadRequest r) {
            this.request = r;
            this.progress = 100;
            this.complete = true;
        }
    }

    private final static class DownloadFailure {
        DownloadRequest request;
        private int errorCode;
        String errorMessage;

        DownloadFailure(DownloadRequest r, int errorCode, String errorMessage) {
            this.request = r;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Handles the notification work passed from worker threads:
     * UPDATE_NOTIFICATION_PROGRESS_MESSAGE carries an Integer percent in obj, and
     * HIDE_NOTIFICATION_MESSAGE starts the foreground stop.
     */
    final class NotificationHandler extends Handler {

        public static final int HIDE_NOTIFICATION_MESSAGE = 6;
        public static final int UPDATE_NOTIFICATION_PROGRESS_MESSAGE = 2;

        public NotificationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case UPDATE_NOTIFICATION_PROGRESS_MESSAGE:
                    // Updates that come in after the flag was cleared are dropped.
                    if (notificationShown) {
                        DownloadService.this.notificationBuilder.setProgress(100, (int) message.obj, false);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            DownloadService.this.notificationManager.notify(TYPE_DOWNLOADING, notificationBuilder.getNotification());
                        } else {
                            DownloadService.this.notificationManager.notify(TYPE_DOWNLOADING, notificationBuilder.build());
                        }
                    }
                    break;
                case HIDE_NOTIFICATION_MESSAGE:
                    DownloadService.this.scheduleForegroundStop();
                    break;
            }
        }
    }
}
