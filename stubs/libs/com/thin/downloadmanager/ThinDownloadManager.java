// Stand-in for ThinDownloadManager: downloads each request with OkHttp on background threads into its destination file.
package com.thin.downloadmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * add() queues a request and returns its download id; up to three downloads run at once, higher
 * priority first. Each download is written to a part file beside the destination and renamed when
 * complete. The request's listener hears progress, completion or failure (a failed attempt is
 * tried again as often as the retry policy allows; cancel() ends a request with
 * ERROR_DOWNLOAD_CANCELLED). Listener calls run one at a time, in order, on the manager's
 * delivery thread.
 */
public class ThinDownloadManager {

    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;
    public static final int ERROR_DOWNLOAD_CANCELLED = 1008;

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private final AtomicInteger nextId = new AtomicInteger();
    private final AtomicLong sequence = new AtomicLong();
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor executor;
    private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ThinDownloadManager delivery");
        thread.setDaemon(true);
        return thread;
    });

    public ThinDownloadManager() {
        executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, "ThinDownloadManager");
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public int add(DownloadRequest request) {
        int id = nextId.incrementAndGet();
        request.setDownloadId(id, sequence.incrementAndGet());
        requests.put(id, request);
        executor.execute(new Job(request));
        return id;
    }

    /**
     * Returns 1 when the download was still queued or running, else 0.
     */
    public int cancel(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        if (request == null) {
            return 0;
        }
        request.cancelled = true;
        return 1;
    }

    private void finish(DownloadRequest request, int errorCode, String errorMessage) {
        requests.remove(request.getDownloadId());
        DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener == null) {
            return;
        }
        if (errorCode == 0) {
            delivery.execute(() -> listener.onDownloadComplete(request));
        } else {
            delivery.execute(() -> listener.onDownloadFailed(request, errorCode, errorMessage));
        }
    }

    private final class Job implements Runnable, Comparable<Job> {
        final DownloadRequest request;

        Job(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public int compareTo(Job other) {
            return request.compareTo(other.request);
        }

        @Override
        public void run() {
            int retriesLeft = request.getRetryPolicy() != null ? request.getRetryPolicy().getMaxNumRetries() : 0;
            while (true) {
                if (request.isCancelled()) {
                    finish(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                    return;
                }
                Failure failure = attempt();
                if (failure == null) {
                    finish(request, 0, null);
                    return;
                }
                if (failure.code == ERROR_DOWNLOAD_CANCELLED || failure.code == ERROR_FILE_ERROR || retriesLeft-- <= 0) {
                    finish(request, failure.code, failure.message);
                    return;
                }
            }
        }

        private Failure attempt() {
            if (request.getDestinationURI() == null || request.getDestinationURI().getPath() == null) {
                return new Failure(ERROR_FILE_ERROR, "No destination for " + request.getUri());
            }
            File destination = new File(request.getDestinationURI().getPath());
            File part = new File(destination.getPath() + ".part");
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return new Failure(ERROR_FILE_ERROR, "Cannot create " + parent);
            }
            Request httpRequest;
            try {
                httpRequest = new Request.Builder().url(request.getUri().toString()).build();
            } catch (IllegalArgumentException e) {
                return new Failure(ERROR_UNHANDLED_HTTP_CODE, e.getMessage());
            }
            try (Response response = HTTP.newCall(httpRequest).execute()) {
                if (!response.isSuccessful()) {
                    return new Failure(ERROR_UNHANDLED_HTTP_CODE, "HTTP " + response.code() + " " + response.message());
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                long done = 0;
                int lastProgress = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (request.isCancelled()) {
                            part.delete();
                            return new Failure(ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        int progress = total > 0 ? (int) (done * 100 / total) : -1;
                        if (progress != lastProgress && progress >= 0) {
                            lastProgress = progress;
                            DownloadStatusListenerV1 listener = request.getStatusListener();
                            if (listener != null) {
                                final long downloaded = done;
                                delivery.execute(() -> listener.onProgress(request, total, downloaded, progress));
                            }
                        }
                    }
                } catch (IOException e) {
                    part.delete();
                    return new Failure(ERROR_HTTP_DATA_ERROR, e.toString());
                }
            } catch (IOException e) {
                return new Failure(ERROR_HTTP_DATA_ERROR, e.toString());
            }
            if (destination.exists() && !destination.delete()) {
                return new Failure(ERROR_FILE_ERROR, "Cannot replace " + destination);
            }
            if (!part.renameTo(destination)) {
                return new Failure(ERROR_FILE_ERROR, "Cannot write " + destination);
            }
            return null;
        }
    }

    private static final class Failure {
        final int code;
        final String message;

        Failure(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
