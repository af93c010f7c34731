/*
 * Lists the operations a client calls on the download service: add a task, cancel it, attach
 * subscribers.
 */
package com.cysavik.service.download;

import com.cysavik.service.download.subscribers.SubscriberFactory;
import com.cysavik.service.download.tasks.BaseDownloadTask;

public interface DownloadServiceApi {
    void addTask(BaseDownloadTask task);

    void cancelTask(int taskId);

    void subscribe(Class aClass, SubscriberFactory factory);
}
