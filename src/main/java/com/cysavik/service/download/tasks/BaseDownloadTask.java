/*
 * Tracks one downloadable item as a set of sub-tasks and reports their combined progress through
 * an RxJava PublishSubject. The constructor computes the id, builds the sub-tasks through the
 * subclass, then subscribes the given observer on the Android main thread. Callers drive it
 * afterwards: updateProgress emits the average of sub-task progress, onSubTaskComplete completes
 * the stream once all sub-tasks are COMPLETED, and onSubTaskError errors it once no sub-task is
 * still pending or running and at least one failed.
 */
package com.cysavik.service.download.tasks;

import com.cysavik.util.ResultObserver;

import io.reactivex.BackpressureStrategy;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDownloadTask<T> {

    public final static String TAG = "BaseDownloadTask";
    /**
     * A PublishSubject replays nothing, so an observer added later through setSubscriber sees only
     * later progress, or just the terminal event once the stream has ended.
     */
    protected PublishSubject<Integer> progressSubject;
    protected ArrayList<BaseDownloadSubTask> subTasks;
    int completedCount = 0;
    int progressSent = 0;
    protected int taskId;
    protected T item;
    protected ResultObserver<Integer> subscriber;
    /**
     * Last average emitted; starting at 0 means an average of 0 is never sent as a first value.
     */
    public int progress;
    public boolean showNotification;

    public NOTIFICATION_TYPE notificationType;

    public BaseDownloadTask(T item, ResultObserver<Integer> subscriber, NOTIFICATION_TYPE notificationType, boolean showNotification) {
        this.item = item;
        // computeId and createSubTasks run inside this constructor before any subclass field
        // initialisers, so they may use only item and taskId; item must be assigned before this
        // call.
        this.taskId = computeId();
        progress = 0;
        this.subscriber = subscriber;
        this.notificationType = notificationType;
        this.showNotification = showNotification;

        // Built before progressSubject exists, so createSubTasks must not emit progress.
        subTasks = createSubTasks();
        progressSubject = PublishSubject.create();
        if (subscriber != null) {
            // BUFFER keeps every value when the main thread falls behind; the observer's callbacks
            // run on the main thread.
            progressSubject.toFlowable(BackpressureStrategy.BUFFER).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(subscriber);
        }
    }

    public enum NOTIFICATION_TYPE {
        TYPE_STICKER,
        TYPE_STICKER_PACK,
        TYPE_MESSAGE,
        TYPE_ANIMATION
    }

    public abstract ArrayList<BaseDownloadSubTask> createSubTasks();

    public abstract int computeId();

    public abstract float getWeight();

    public final int getTaskId() {
        return taskId;
    }

    public final T getItem() {
        return item;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this task.
     */
    public final List<BaseDownloadSubTask> getSubTasks() {
        return subTasks;
    }

    /**
     * Marks each sub-task with this downloadId complete. The stream completes only once every
     * sub-task is COMPLETED; any other status returns early, after erroring the stream through
     * onSubTaskError when that sub-task failed.
     */
    public final void onSubTaskComplete(int downloadId) {
        // Every sub-task carrying this id is marked; a subclass onComplete may leave it ERROR
        // instead of COMPLETED.
        for (BaseDownloadSubTask baseDownloadSubTask : subTasks) {
            if (baseDownloadSubTask.getDownloadId() == downloadId)
                baseDownloadSubTask.onComplete();
        }

        for (BaseDownloadSubTask baseDownloadSubTask : subTasks) {
            new StringBuilder().append("subTask status = ").append(baseDownloadSubTask.status)
                    .append(", downloadId = ").append(baseDownloadSubTask.getDownloadId());
            if (!baseDownloadSubTask.status.equals(BaseDownloadSubTask.TASK_STATUS.COMPLETED)) {
                // A sub-task whose own onComplete failed (a corrupt archive) is ERROR here.
                if (baseDownloadSubTask.status.equals(BaseDownloadSubTask.TASK_STATUS.ERROR))
                    onSubTaskError(new Throwable("sub-task failed after its download"));
                return;
            }
        }
        completedCount++;

        new StringBuilder().append("calling onAllSubTasksCompleted, count = ").append(completedCount);

        new StringBuilder().append("onAllSubTasksCompleted Calling onComplete for task id = ").append(taskId);
        // PublishSubject ignores a second onComplete, so repeated calls after the stream ended
        // have no effect.
        progressSubject.onComplete();
    }

    /**
     * Idle means no sub-task is PENDING or IN_PROGRESS; an empty list counts as idle.
     */
    public final boolean isIdle() {
        for (BaseDownloadSubTask subTask : subTasks) {
            if (subTask.status.equals(BaseDownloadSubTask.TASK_STATUS.IN_PROGRESS) ||
                    subTask.status.equals(BaseDownloadSubTask.TASK_STATUS.PENDING)) {

                return false;
            }
        }
        return true;
    }

    public final void onSubTaskError(Throwable throwable) {
        throwable.printStackTrace();
        new StringBuilder().append("onSubTaskError ").append(subTasks.size()).append(" throwable ");
        // With no sub-tasks there is nothing to wait for, so the error is sent at once.
        boolean hasError = subTasks.size() == 0;

        for (BaseDownloadSubTask subTask : subTasks) {
            new StringBuilder().append("onSubTaskError subTask status = ").append(subTask.status)
                    .append(", downloadId = ").append(subTask.getDownloadId())
                    .append(" hash ").append(subTask.hashCode());
            // While any sub-task is still pending or running nothing is sent; a later call reports
            // the failure once all have settled. If every sub-task is COMPLETED, no error is sent.
            if (subTask.status.equals(BaseDownloadSubTask.TASK_STATUS.IN_PROGRESS) ||
                    subTask.status.equals(BaseDownloadSubTask.TASK_STATUS.PENDING)) {
                return;
            } else if (subTask.status.equals(BaseDownloadSubTask.TASK_STATUS.ERROR)) {
                hasError = true;
            }
        }
        if (hasError) {
            // Erroring a subject that has already ended goes to RxJava's global error handler,
            // which can throw; that is caught here.
            try {
                progressSubject.onError(throwable);
            } catch (Exception e) {
                new StringBuilder().append("UndeliverableException, + ").append(e.getMessage());
            }
        }
    }

    public final void updateProgress() {
        int sum = 0;
        for (BaseDownloadSubTask subTask : subTasks) {
            sum += subTask.getProgress();
        }
        // Integer average, e.g. progresses 100, 50 and 0 give 150 / 3 = 50; callers need at least
        // one sub-task, since an empty list throws ArithmeticException here.
        sum /= subTasks.size();
        // Only changes are emitted, so repeated identical averages do not reach the observer.
        if (progress != sum) {
            progress = sum;

            progressSubject.onNext(progress);
        }

    }

    /**
     * ResultObserver is returned as a Disposable, so it must implement that interface.
     */
    public final io.reactivex.disposables.Disposable getSubscriber() {
        return subscriber;
    }

    public final void setSubscriber(ResultObserver<Integer> subscriber) {
        this.subscriber = subscriber;
        // Each call adds one more subscription; observers attached earlier keep receiving values.
        progressSubject.toFlowable(BackpressureStrategy.BUFFER).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(subscriber);
    }
}
