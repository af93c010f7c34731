/*
 * Holds one file transfer inside a larger download task: source and destination URIs, the id the
 * download layer assigns, a progress value and a status. Status starts PENDING, becomes
 * IN_PROGRESS on the first progress update, and ends COMPLETED or ERROR through onComplete or
 * onError, which subclasses override to post-process the file before calling super. The shared
 * unzip helper extracts archives for those subclasses.
 */
package com.cysavik.service.download.tasks;

import android.net.Uri;

import com.cysavik.app.CysavikApp;
import com.cysavik.exception.FatalException;
import com.cysavik.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class BaseDownloadSubTask<T> {

    /**
     * Last value passed to setProgress; the owning task averages these across its sub-tasks.
     */
    protected int progress;
    protected T item;

    /**
     * Zero until setDownloadId is called; the owning task finds sub-tasks by this id when a
     * download finishes.
     */
    protected int downloadId;
    public int taskId;
    public TASK_STATUS status;
    public Uri downloadUrl;
    public Uri destUrl;

    public BaseDownloadSubTask(int taskId, Uri src, Uri dest, T item) {
        this.taskId = taskId;
        this.status = TASK_STATUS.PENDING;
        this.downloadUrl = src;
        this.destUrl = dest;
        this.item = item;
    }


    public final int getProgress() {
        return progress;
    }


    public final int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void onError(Throwable throwable) {
        status = TASK_STATUS.ERROR;
    }

    public void onComplete() {
        status = TASK_STATUS.COMPLETED;
    }

    public final void setProgress(int progress) {
        // Terminal statuses are never downgraded, so a late progress event after completion or
        // failure only updates the number.
        if (status != TASK_STATUS.COMPLETED && status != TASK_STATUS.ERROR) {
            status = TASK_STATUS.IN_PROGRESS;
        }
        this.progress = progress;
    }

    // Extracts the archive into toDir, then deletes the archive and any __MACOSX folder.
    protected static void unzip(File toDir, File fromFile) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(fromFile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // The trailing separator makes the prefix test exact: with toDir /data/stickers, an
            // entry ../stickers2/a resolves to /data/stickers2/a, which does not start with
            // /data/stickers/ and is skipped.
            String rootPath = toDir.getCanonicalPath() + File.separator;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                File file = new File(toDir, ze.getName());
                // skip entries that would end up outside the target directory
                if (!file.getCanonicalPath().startsWith(rootPath)) continue;
                // A file entry needs its parent folder to exist; a directory entry needs itself.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    // Folders under __MACOSX that cannot be created are skipped silently along
                    // with their entry; any other such failure is reported and aborts the whole
                    // extraction.
                    if (!dir.getAbsolutePath().contains("__MACOSX")) {
                        CysavikApp.reportNonFatal(new FatalException("Stickers UNZIP: Failed to ensure directory: " + dir.getAbsolutePath()));
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    } else continue;
                }
                // Directory entries carry no data, so only their folder is created.
                if (ze.isDirectory()) continue;
                // An existing file at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry.
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        } finally {
            // Closes the archive stream even when an entry fails.
            zipInputStream.close();

        }

        // Reached only when extraction finished without an exception, so a failed unzip keeps the
        // archive.
        fromFile.delete();
        try {
            // A missing or undeletable __MACOSX folder is ignored.
            AppUtils.delete(new File(toDir.getPath() + "/__MACOSX"));
        } catch (Exception ignored) {
        }
    }

    public enum TASK_STATUS {
        PENDING,
        IN_PROGRESS,
        ERROR,
        COMPLETED
    }
}
