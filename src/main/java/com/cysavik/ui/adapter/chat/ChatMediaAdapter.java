/*
 * Loads the device's images, and optionally its videos, from the MediaStore on a background thread
 * and shows them newest first in a RecyclerView. loadMedia starts queryMedia, which merges two
 * cursors sorted by descending id and skips rows whose file is missing or empty. Each kept row is
 * posted to the main handler as a MediaItemAddTask, which appends it to items and notifies the
 * insertion. Skipped rows are queued in a RemoveMediaHandler on the common pool, which deletes
 * them from the media store at most one per second. The activity is held weakly and is told
 * through onFirstMediaLoaded about the first kept path, or gets null when nothing loads or a query
 * fails.
 */
package com.cysavik.ui.adapter.chat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.BaseMediaActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.chat.listitems.MediaItemHolder;
import com.cysavik.ui.view.chat.listitems.AudioViewHolder;
import com.cysavik.ui.view.chat.listitems.VideoItemHolder;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.image.ImageOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatMediaAdapter extends BaseRecyclerAdapter {

    /**
     * Appended only by MediaItemAddTask on the main handler, while loadMedia clears it on whatever
     * thread calls it; view positions index straight into it.
     */
    public final ArrayList<MediaItem> items;
    /**
     * Weak so a running load does not keep a finished activity alive; every callback skips the
     * activity once it has been collected.
     */
    private final WeakReference<BaseMediaActivity> activityRef;
    /**
     * Checked on every merge step; when true, queryMedia closes both cursors and returns without
     * posting notifyDataSetChanged.
     */
    public boolean cancelled = false;
    public int selectedPosition;
    public MediaItem selectedItem;
    /**
     * Passed to each view holder when it is created, so it must be set before the first holder is
     * made.
     */
    public int thumbSize;
    /**
     * Copied into each holder at creation; holders created before this is set keep a null
     * listener.
     */
    public MediaItemListener listener;
    private Thread loaderThread;
    private boolean loadStarted = false;
    /**
     * When false, no video query is made and every merge step takes its row from the image cursor.
     */
    private boolean includeVideos = true;
    public RemoveMediaHandler removeHandler;

    public ChatMediaAdapter(final BaseMediaActivity activity, boolean includeVideos) {
        activityRef = new WeakReference<>(activity);
        items = new ArrayList<>();
        if (removeHandler != null) {
            removeHandler.requestStop();
        }
        // One remover per adapter; loadMedia submits this same instance to the pool on each load.
        removeHandler = new RemoveMediaHandler();
        this.includeVideos = includeVideos;
    }

    public static void loadThumbnail(final CustomImageView preview, final String url) {
        ImageLoader.getInstance().displayImage("file://" + url, preview, ImageOptions.getInstance().stickerOptions);
    }

    /**
     * Clears items and starts a new query thread. A call made while the previous query thread is
     * still running clears items but returns early, and that thread fills them.
     */
    public final synchronized void loadMedia() {
        items.clear();
        if (loaderThread != null && loaderThread.isAlive()) {
            return;
        }
        // Each load runs on a fresh thread; the method is synchronized so two callers cannot both
        // find no live thread and start two loaders.
        loaderThread = new Thread(this::queryMedia);
        loaderThread.start();
        // The remover runs alongside the loader and drains pendingRemovals as the merge fills it.
        CysavikApp.getInstance().executeOnCommonPool(removeHandler);
    }

    private void queryMedia() {
        loadStarted = true;
        final String[] projectionPhotos = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

        // The video projection adds DURATION for MediaItem.duration; the DATA and _ID names used
        // for both are the shared MediaColumns names.
        final String[] projectionVideos = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Video.Media.DURATION};

        final Cursor videos;
        final Cursor images;
        try {
            // Both queries sort by _ID descending, which the merge below relies on for
            // newest-first order.
            videos = includeVideos ? CysavikApp.getInstance().getApplicationContext().getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionVideos, null, null, MediaStore.Video.Media._ID + " DESC") : null;
            images = CysavikApp.getInstance().getApplicationContext().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos, null, null, MediaStore.Images.Media._ID + " DESC");
        } catch (SQLiteDiskIOException ex) {
            // A disk I/O failure shows the memory-unavailable message and reports null to the
            // activity as the first item.
            CysavikApp.reportNonFatal(ex);
            final BaseMediaActivity activity = activityRef.get();
            if (activity != null) {
                CysavikApp.getInstance().mainHandler.post(() -> notifyLoadFinished(activity));
            }
            return;
        }

        // A null image cursor ends the load silently, with no activity callback and no
        // notifyDataSetChanged.
        if (images == null) {
            if (videos != null) {
                videos.close();
            }
            return;
        }

        // With videos requested, a null video cursor also ends the load silently.
        if (includeVideos && videos == null) {
            images.close();
            return;
        }

        final int mediaDataColumnPhoto = images.getColumnIndex(MediaStore.Images.Media.DATA);
        final int mediaIdColumnPhoto = images.getColumnIndex(MediaStore.Images.Media._ID);

        // These stay 0 when videos are excluded, and they are read only while videos is non-null.
        int mediaDataColumnVideo = 0;
        int mediaIdColumnVideo = 0;
        int mediaDuration = 0;

        if (videos != null) {
            mediaDataColumnVideo = videos.getColumnIndex(MediaStore.Images.Media.DATA);
            mediaIdColumnVideo = videos.getColumnIndex(MediaStore.Images.Media._ID);
            mediaDuration = videos.getColumnIndex(MediaStore.Video.Media.DURATION);
            videos.moveToFirst();
        }

        images.moveToFirst();
        // Resets the flag, so only a cancel set after this point stops the loop.
        cancelled = false;

        int photoCount = 0;
        int videoCount = 0;

        photoCount += images.getCount();
        if (videos != null) {
            videoCount += videos.getCount();
        }

        // The loop makes one step per row, so it runs photoCount + videoCount times however many
        // rows are skipped.
        int totalCount = photoCount + videoCount;
        int counter = 0;
        int kept = 0;

        // Posted to the main handler, as the other activity callbacks are.
        if (totalCount == 0) {
            // With no rows the merge loop is skipped, but notifyDataSetChanged is still posted at
            // the end.
            final BaseMediaActivity activity = activityRef.get();
            if (activity != null) {
                CysavikApp.getInstance().mainHandler.post(() -> activity.onFirstMediaLoaded(null));
            }
        }

        try {
            int videoIterator = 0;
            int photoIterator = 0;
            // Merges both cursors by descending id, newest first
            while (counter < totalCount) {
                if (cancelled) {
                    images.close();
                    if (videos != null) {
                        videos.close();
                    }
                    return;
                }

                MediaItem media = null;

                // An exhausted cursor reports id 0, so the other cursor wins every later step.
                // Example: videos 9, 4 and photos 7, 5 are taken as 9, 7, 5, 4; on the last step
                // photoId is 0, and 4 >= 0 picks the video.
                int videoId = 0;
                if (videos != null && videos.getCount() > videoIterator) {
                    videoId = videos.getInt(mediaIdColumnVideo);
                }

                int photoId = 0;
                if (images.getCount() > photoIterator) {
                    photoId = images.getInt(mediaIdColumnPhoto);
                }

                // Equal ids go to the video; with includeVideos false the image branch is always
                // taken.
                if (videoId >= photoId && includeVideos) {
                    if (videoId != 0) {
                        // The remover uses the type to pick the video table.
                        if (checkMediaFile(videos.getString(mediaDataColumnVideo), MediaItem.TYPE_VIDEO, videoId)) {
                            media = new MediaItem(videos.getString(mediaDataColumnVideo), videos.getString(mediaDuration));
                            String path = media.path;
                            // A thumbnail is extracted only when the disk cache has no file under
                            // this key; a failed save is reported and the item is still added.
                            if (!ImageLoader.getInstance().getDiskCache().get("file://" + path).exists()) {
                                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                                try {
                                    ImageLoader.getInstance().getDiskCache().save("file://" + path, thumbnail);
                                } catch (Exception ex) {
                                    CysavikApp.reportNonFatal(ex);
                                }
                            }
                        }
                        // The cursor advances whether or not the row was kept.
                        videos.moveToNext();
                        videoIterator++;
                    }
                } else {
                    if (checkMediaFile(images.getString(mediaDataColumnPhoto), MediaItem.TYPE_IMAGE, photoId)) {
                        media = new MediaItem(images.getString(mediaDataColumnPhoto));
                    }
                    images.moveToNext();
                    photoIterator++;
                }

                if (media != null) {
                    MediaItemAddTask addTask = new MediaItemAddTask();
                    // This is the item's index in items: skipped rows are not counted, so
                    // onFirstMediaLoaded fires for the first kept row.
                    addTask.position = kept++;
                    addTask.item = media;
                    // Items are appended on the main thread while this thread keeps reading
                    // cursors.
                    CysavikApp.getInstance().mainHandler.post(addTask);
                }
                counter++;
            }
            // Lets the remover stop once its queue is empty; on cancel or failure this is never
            // set, and the remover's 5 s idle limit applies instead.
            removeHandler.finishing = true;
        } catch (IllegalStateException ex) {
            // A cursor read failing mid-merge keeps the items already posted, shows the
            // memory-unavailable message and reports null to the activity.
            CysavikApp.reportNonFatal(ex);
            final BaseMediaActivity activity = activityRef.get();
            if (activity != null) {
                CysavikApp.getInstance().mainHandler.post(() -> notifyLoadFailed(activity));
            }
            return;
        } finally {
            // Runs on every exit, including cancel and failure; a failure while closing is only
            // reported.
            try {
                images.close();
                if (videos != null) {
                    videos.close();
                }
            } catch (Exception ex) {
                CysavikApp.reportNonFatal(ex);
            }
        }
        // Posted after the last add task, so on the same handler it runs once all of them have
        // run.
        CysavikApp.getInstance().mainHandler.post(this::notifyDataSetChanged);
    }

    /**
     * Used when the queries themselves throw a disk I/O error.
     */
    private static void notifyLoadFinished(final BaseMediaActivity activity) {
        BaseMediaActivity.showMemoryUnavailable();
        activity.onFirstMediaLoaded(null);
    }

    /**
     * Used when reading the cursors fails partway through the merge.
     */
    private static void notifyLoadFailed(final BaseMediaActivity activity) {
        BaseMediaActivity.showMemoryUnavailable();
        activity.onFirstMediaLoaded(null);
    }

    /**
     * Missing or empty files are queued for removal from the media store.
     */
    private boolean checkMediaFile(final String path, final int type, final int mediaId) {
        // An empty or null path skips the row without queueing it for removal.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // A zero-length file counts as missing. Its id is queued together with its type so the
        // remover deletes it from the images table or the video table.
        if (file.exists() && file.length() > 0) {
            return true;
        } else {
            removeHandler.pendingRemovals.add(new Pair<>(type, mediaId));
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // MediaItem does not override hashCode, so this is the identity hash: stable for one item
        // object, but a reload creates new objects and new ids.
        return items.get(position)
                .hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The MediaItem type constants double as the view types that onCreateViewHolder receives.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItemHolder item = (MediaItemHolder) holder;
        MediaItem data = items.get(position);
        // The tag lets code that only holds the item view reach its MediaItem.
        item.itemView.setTag(data);
        item.bindMedia(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_photo_item, viewGroup, false);

        MediaItemHolder holder;

        if (type == MediaItem.TYPE_IMAGE) {
            // Images get an AudioViewHolder and every other type gets a VideoItemHolder, both on
            // the same layout; thumbSize is fixed per holder here.
            holder = new AudioViewHolder(itemView, thumbSize);
        } else {
            holder = new VideoItemHolder(itemView, thumbSize);
        }

        holder.listener = listener;
        return holder;
    }

    public final void setSelectedItem(final MediaItem item) {
        // Only the previous item is cleared and redrawn; selectedPosition and the new item's
        // selected flag are left unchanged.
        if (selectedItem != null) {
            selectedItem.selected = false;
            refreshItem(selectedPosition);
        }
        selectedItem = item;
    }

    public final void refreshItem(final int position) {
        if (selectedItem != null) {
            // Whatever position is passed, the current selectedItem is marked not visible; when
            // called from setSelectedItem or clearSelection, that is still the old item.
            selectedItem.visible = false;
        }
        notifyItemChanged(position);
    }

    public final void clearSelection() {
        // Does nothing when no item is selected; otherwise the position resets to -1.
        if (selectedItem != null) {
            selectedItem.selected = false;
            refreshItem(selectedPosition);
            selectedItem = null;
            selectedPosition = -1;
        }
    }

    public interface MediaItemListener {
        void onItemClick(final View view, final MediaItem item);

        void onItemSelected(final MediaItem item);
    }

    /**
     * Runs on the main handler, so items changes only on the main thread; position is the index
     * the item lands at.
     */
    private final class MediaItemAddTask implements Runnable {

        public int position;
        public MediaItem item;

        @Override
        public final void run() {
            items.add(item);
            notifyItemInsertedSafely(position);
            final BaseMediaActivity activity = activityRef.get();
            // Only the first kept item reports its path to the activity.
            if (activity != null && position == 0) {
                activity.onFirstMediaLoaded(item.path);
            }

        }
    }

    /**
     * Deletes queued media-store rows in the background. It stops when requestStop is called, when
     * the loader has finished and the queue is empty, or when the queue is empty more than 5 s
     * after run began.
     */
    public static final class RemoveMediaHandler implements Runnable {

        /**
         * Pairs of MediaItem type and media id, filled by the loader thread and drained by this
         * one, hence a concurrent queue.
         */
        ConcurrentLinkedQueue<Pair<Integer, Integer>> pendingRemovals = new ConcurrentLinkedQueue<>();
        boolean finishing;
        private long startTime;
        private boolean stopped = false;

        @Override
        public final void run() {
            // The 5 s idle limit is counted from the start of this run.
            startTime = System.currentTimeMillis();
            while (!stopped) {
                try {
                    Pair<Integer, Integer> itemPair = pendingRemovals.poll();
                    if (itemPair != null) {
                        // Only TYPE_IMAGE goes to the images table; any other type is deleted from
                        // the video table.
                        if (itemPair.first == MediaItem.TYPE_IMAGE) {
                            // remove image
                            CysavikApp.getInstance().getApplicationContext().getContentResolver()
                                    .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{"" + itemPair.second});
                        } else {
                            // remove video
                            CysavikApp.getInstance().getApplicationContext().getContentResolver()
                                    .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{"" + itemPair.second});
                        }
                    }

                    if (finishing && pendingRemovals.size() == 0) {
                        stopped = true;
                    }

                    // At most one removal per second; for example, 3 queued rows take about 3 s.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    // A failed delete is reported and the loop continues, skipping that step's
                    // sleep.
                    CysavikApp.reportNonFatal(ex);
                }

                if (pendingRemovals.size() == 0 && System.currentTimeMillis() - startTime > 5000) {
                    stopped = true;
                }
            }
        }

        public final void requestStop() {
            stopped = true;
        }
    }

    /**
     * TYPE_IMAGE and TYPE_VIDEO also serve as the adapter's view types and as the remover's choice
     * of table.
     */
    public static final class MediaItem {
        public static final int TYPE_IMAGE = 0;
        public static final int TYPE_VIDEO = 1;

        public final String path;
        public final int type;
        public boolean selected;
        public String duration;
        public boolean visible = true;
        public boolean failed = false;

        public MediaItem(final String mediaPath) {
            path = mediaPath;
            type = TYPE_IMAGE;
        }

        /**
         * Constructor for video media items
         */
        public MediaItem(final String mediaPath, String duration) {
            path = mediaPath;
            type = TYPE_VIDEO;
            // A null duration from the cursor is stored as "0".
            this.duration = duration == null ? "0" : duration;
        }
    }

}
