/*
 * Runs chat video transcoding one task at a time. enqueue finishes a task at once when the video
 * is already decoded, has a uid or URL, is a 720x720 file, or can borrow results from another
 * database record of the same file; otherwise it queues the task and starts work if the queue was
 * empty. startNext reads the queue head without removing it and launches a TranscodeStarter on the
 * common pool. decodeCallback's setSource (success) or play (failure) then removes the head,
 * notifies the task and calls startNext again. Setting stopped makes the next completion check
 * pendingUri instead, and that check's callback resumes the queue.
 */
package com.cysavik.util.video;

import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.cysavik.app.CysavikApp;
import com.cysavik.constants.EditorUrls;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.ChatVideoDao;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.model.Video.CheckResultCallback;
import com.cysavik.model.Video.PreviewControls;
import com.cysavik.model.Video.TrimView;
import com.cysavik.pref.TinyDbWrap;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public final class VideoTranscoder
{

    /**
     * Holds the single shared instance; the JVM creates it when this holder class is first
     * initialized, which getInstance triggers.
     */
    public static final class TranscoderHolder
    {

        public static VideoTranscoder getInstance()
        {
            return instance;
        }

        private static VideoTranscoder instance = new VideoTranscoder();

        private TranscoderHolder()
        {

        }
    }

    /**
     * A video record plus the consumer run on success and the consumer run on failure.
     */
    public static final class TranscodeTask
    {
        public TranscodeTask(ChatVideo video, Consumer<ChatVideo> onComplete, Consumer<ChatVideo> onError)
        {
            this.video = video;
            this.onComplete = onComplete;
            this.onError = onError;
        }

        ChatVideo           video;
        Consumer<ChatVideo> onComplete;
        Consumer<ChatVideo> onError;
    }

    /**
     * Optional UI listener that is stopped after a failure, started after setSource, and told to
     * seek when setVolume is called.
     */
    public TrimView             listener;
    /**
     * Receives the results of the checks run while stopped is set, so it must be non-null by then.
     */
    public CheckResultCallback checkCallback;
    /**
     * Trim ranges in milliseconds, keyed by the hashCode of a video's original path; startNext
     * uses and removes the entry, so each range applies once.
     */
    public final SparseArray<Pair<Long, Long>> cropRanges        = new SparseArray<>();
    /**
     * The task now being processed; set by startNext and read by decodeCallback.
     */
    TranscodeTask                                                currentTask;
    private HashMap<String, String>                              pathCache       = new HashMap<>();
    /**
     * The running task stays at the head until decodeCallback removes it, so a size of 1 right
     * after adding means nothing was running.
     */
    public final Queue<TranscodeTask>                            taskQueue       = new LinkedList<>();
    /**
     * When true, the next completion checks pendingUri instead of starting the next task, and then
     * clears this flag.
     */
    public boolean                                               stopped;
    public Uri                                                   pendingUri;
    /**
     * Receives the outcome of the current task: play means failure, setSource means the decoded
     * file is ready, and setVolume only forwards a position to the listener.
     */
    private final PreviewControls                                decodeCallback  = new PreviewControls()
    {
        @Override
        public final void play()
        {
            try
            {
                // Exceptions from the consumer are printed and swallowed so the queue keeps
                // moving.
                currentTask.onError.accept(currentTask.video);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Drops the failed head so that startNext moves on to the following task.
            taskQueue.remove();
            if (!stopped)
            {
                startNext();
            }
            else
            {
                new StringBuilder("decoding is stopped, perform checking").append(taskQueue.size());
                VideoUtils.checkVideo(pendingUri, new AfterCheckFailCallback(VideoTranscoder.this));
                // Cleared so that later completions go back to chaining through startNext.
                stopped = false;
            }

            if (listener != null)
            {
                listener.stop();
            }

        }

        @Override
        public final void setSource(Uri uri)
        {
            if (currentTask != null)
            {
                // Records the decoded file first; it is replaced below only if the swap with the
                // original succeeds.
                currentTask.video.setDecoded_path(uri.getPath());

                // The original file is replaced by the decoded one only for originals inside the
                // app's own video folder.
                if (currentTask.video.getOriginal_path() != null && currentTask
                        .video
                        .getOriginal_path()
                        .contains("Cysavik/media/Cysavik videos/"))
                {
                    // the decoded file takes the place of the original one
                    File originalVideo = new File(currentTask.video.getOriginal_path());
                    File decodedVideo  = new File(uri.getPath());
                    if (!originalVideo.getPath().equals(decodedVideo.getPath()) && originalVideo.exists())
                    {
                        // Delete comes before rename; if either step fails, the record keeps
                        // pointing at the separate decoded file.
                        if (originalVideo.delete() && decodedVideo.renameTo(originalVideo))
                        {
                            currentTask.video.setDecoded_path(currentTask.video.getOriginal_path());
                        }
                    }
                    // Rescans the original path so the media store reflects the replaced file.
                    MediaScannerConnection.scanFile(CysavikApp.getInstance(),
                                                    new String[]{currentTask.video.getOriginal_path()},
                                                    null,
                                                    null);
                }
                // Persists the new decoded path before the success consumer sees the video.
                CacheDatabase2.getCallbacks().getChatVideoDao().update(currentTask.video);
                runCallback(currentTask);

                taskQueue.remove();
                if (!stopped)
                {
                    startNext();
                }
                else
                {
                    new StringBuilder("decoding is stopped, perform checking").append(taskQueue.size());
                    VideoUtils.checkVideo(pendingUri, new AfterCheckCallback(VideoTranscoder.this));
                    stopped = false;
                }
            }

            // Runs whether or not a task was current.
            if (listener != null)
            {
                listener.start();
            }
        }

        @Override
        public final void setVolume(final int progress)
        {
            if (listener != null)
            {
                listener.seekTo(progress);
            }
        }
    };

    public final void enqueue(TranscodeTask task)
    {
        boolean isDonePrepare = false;
        // There is nothing to transcode when the video is decoded, has a uid, or has a URL, so the
        // success consumer runs immediately.
        if (task.video.isDecoded() || task.video.getUid() != null || task.video.getUrl() != null)
        {
            runCallback(task);

            isDonePrepare = true;
        }
        // A 720x720 file is used as it is, with its original path doubling as the decoded path.
        if (!isDonePrepare && isSquare720p(task.video.getOriginal_path()))
        {
            if (task.video != null)
                task.video.setDecoded_path(task.video.getOriginal_path());
            runCallback(task);

            isDonePrepare = true;
        }
        if (!isDonePrepare)
        {
            ChatVideo chatVideo = task.video;
            boolean needsTranscoding = false;

            // Without an original path, needsTranscoding stays false and the success consumer
            // runs. The task finishes only if it has a uid or decoded path; otherwise it is
            // queued, and startNext reports it and fails it through play.
            if (chatVideo.getOriginal_path() != null)
            {
                // other records of the same source file may already be decoded or uploaded
                final ArrayList<ChatVideo> videoList = new ArrayList<>(CacheDatabase2.getCallbacks()
                        .getChatVideoDao()
                        .queryBuilder()
                        .where(ChatVideoDao.Properties.Original_path.eq(task.video.getOriginal_path()))
                        .list());
                new StringBuilder("isAlreadyUploaded size ").append(videoList.size()).append(" current video ").append(chatVideo);

                boolean chatVideoIsChanged = false;
                // Reuse is only tried when at least two records share the path.
                if (videoList.size() > 1)
                {
                    for (final ChatVideo video : videoList)
                    {
                        new StringBuilder("chatVideo ").append(video);
                        // Candidates are other records whose durations differ by at most 0.1, such
                        // as 12.30 and 12.38. A record with a uid wins and ends the search. A
                        // record with only a decoded path is taken but the loop continues, so a
                        // later record with a uid can still replace it.
                        if (video != chatVideo && Math.abs(video.getDuration() - chatVideo.getDuration()) <= 0.1f)
                        {
                            if (TextUtils.isEmpty(chatVideo.getUid()) && !TextUtils.isEmpty(video.getUid()))
                            {
                                chatVideo = video;
                                chatVideoIsChanged = true;
                                break;
                            }
                            else if (TextUtils.isEmpty(chatVideo.getDecoded_path()) && !TextUtils.isEmpty(video
                                    .getDecoded_path()))
                            {
                                chatVideo = video;
                                chatVideoIsChanged = true;
                            }
                        }
                    }
                }

                if(chatVideoIsChanged)
                {
                    new StringBuilder("prepareMessage ").append(chatVideo);

                    // Falls back to the other record's original path when it has no decoded path,
                    // which happens only when it was chosen for its uid.
                    if (chatVideo.getDecoded_path() != null)
                    {
                        task.video.setDecoded_path(chatVideo.getDecoded_path());
                    }
                    else
                    {
                        task.video.setDecoded_path(chatVideo.getOriginal_path());
                    }
                    task.video.setThumbnail(chatVideo.getThumbnail());
                    task.video.setSize(chatVideo.getSize());

                    task.video.setUid(chatVideo.getUid());
                    task.video.setUrl(chatVideo.getUrl());

                    // Stores the borrowed fields in this task's record.
                    CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(task.video);

                    // Clears the preference entry that startNext sets to the path being
                    // transcoded.
                    TinyDbWrap.getInstance().putString("jsahgkjblsr643fg57", "");
                }
                else
                {
                    // No usable record was found, so the task must go through the transcoder.
                    needsTranscoding = true;
                }
            }

            if (!needsTranscoding)
            {
                runCallback(task);

                // After reuse, the borrowed record always has a uid or decoded path, so the task
                // ends here.
                if (!TextUtils.isEmpty(chatVideo.getUid()) || !TextUtils.isEmpty(chatVideo.getDecoded_path()))
                {
                    isDonePrepare = true;
                }
            }
        }

        if (isDonePrepare)
        {
            return;
        }

        taskQueue.add(task);
        new StringBuilder("add message, size=").append(taskQueue.size());
        // Starts work only if the queue was empty; otherwise the running task's completion chains
        // to this one.
        if (taskQueue.size() == 1)
        {
            startNext();
        }
    }

    public final void startNext()
    {
        if (taskQueue.size() == 0)
        {
            return;
        }

        // element() only peeks, so the head stays queued until decodeCallback removes it.
        currentTask = taskQueue.element();
        new StringBuilder().append("start decoding, currentTask=").append(currentTask);
        if (!TextUtils.isEmpty(currentTask.video.getOriginal_path()))
        {
            int  hash        = currentTask.video.getOriginal_path().hashCode();
            Pair cropedRange = cropRanges.get(hash);
            long start       = 0;
            // Without a stored crop the whole clip is used; for example, a duration of 12.5 gives
            // an end of 12500 ms.
            long end         = (long) (currentTask.video.getDuration() * 1000.0);
            if (cropedRange != null)
            {
                start = (Long) cropedRange.first;
                end = (Long) cropedRange.second;

                // Removed so that the range applies to one transcode only.
                cropRanges.remove(hash);
                new StringBuilder("crop length found, start=").append(start)
                                                              .append(", end=").append(end);
            }
            new StringBuilder("currentTask.video.getOriginal_path().contains(EDITOR_DIRECTORY) ").append(currentTask
                    .video
                    .getOriginal_path()
                    .contains(EditorUrls.baseEditorUrl));

            // On API 15, or for paths containing EditorUrls.baseEditorUrl, no transcoding runs.
            // The original path goes straight to setSource, which completes the task synchronously
            // and may recurse into startNext.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || currentTask
                    .video
                    .getOriginal_path()
                    .contains(EditorUrls.baseEditorUrl))
            {
                decodeCallback.setSource(Uri.parse(currentTask.video.getOriginal_path()));
                return;
            }
            // Stores the path being transcoded under the preference entry that enqueue clears when
            // it reuses a record.
            TinyDbWrap.getInstance().putString("jsahgkjblsr643fg57", currentTask.video.getOriginal_path());
            final Uri             uri      = Uri.fromFile(new File(currentTask.video.getOriginal_path()));
            final PreviewControls callback = decodeCallback;

            // Transcoding starts off the calling thread, and decodeCallback is handed on to the
            // task.
            CysavikApp.getInstance().executeOnCommonPool(new TranscodeStarter(this, uri, start, end, callback));
        }
        else
        {
            // A task without an original path is reported and then failed through play, which
            // removes it and moves on.
            CysavikApp.reportNonFatal(new NullPointerException("currentTask.getLocalPath() is null in videoTranscoder"));
            decodeCallback.play();
        }
    }

    /**
     * Exceptions from the success consumer are printed and swallowed, so both the caller and the
     * queue continue.
     */
    static void runCallback(TranscodeTask currentTask)
    {
        try
        {
            currentTask.onComplete.accept(currentTask.video);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True only when the file's metadata reports a width and height of 720 each; for example,
     * 720x720 gives true, while 1280x720 and 1080x1080 give false.
     */
    private static boolean isSquare720p(String localPath)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(localPath);
        }
        catch (RuntimeException e)
        {
            // A failed setDataSource is only reported, and the metadata reads below are still
            // attempted.
            CysavikApp.reportNonFatal(e);
        }
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            CysavikApp.reportNonFatal(e);
        }

        try
        {
            return Integer.parseInt(height) == Integer.parseInt(width) && Integer.parseInt(height) == 720;
        }
        catch (Exception e)
        {
            // Missing or non-numeric metadata makes parseInt throw, which counts as not square
            // 720p.
            return false;
        }

    }

}
