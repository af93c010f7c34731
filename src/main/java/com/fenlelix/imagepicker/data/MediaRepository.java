/*
 * Loads photos or videos from the device media store, caches them in memory, groups them into
 * albums by parent folder name, and hands results to callers on the Android main thread through
 * RxJava. Type 0 selects images and any other value selects videos throughout. queryMedia fills
 * the cached list, the album map and an all-items header; getAlbum and buildAlbums read those
 * caches, loading them first when they are null. The loading methods are synchronized on the
 * repository, so background loads run one at a time, and reset drops every cache so the next
 * request queries again.
 */
package com.fenlelix.imagepicker.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.fenlelix.imagepicker.model.MediaItem;
import com.cysavik.app.CysavikApp;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class MediaRepository {

    /**
     * Caches filled by queryMedia, where null means not loaded yet; on reload the same collections
     * are cleared and refilled rather than replaced.
     */
    protected ArrayList<MediaItem>  images;
    protected ArrayList<MediaItem>  videos;
    /**
     * Keyed by the parent folder name of each file; each value is a header item cloned from the
     * first file seen in that folder, with count holding the number of files.
     */
    protected HashMap<String, MediaItem> imagesByAlbum;
    protected HashMap<String, MediaItem> videosByAlbum;

    /**
     * Header for every loaded item, named _all_item_name; it stays null when no row's path splits
     * into more than two parts.
     */
    protected MediaItem allImagesItem;
    protected MediaItem allVideosItem;


    public MediaRepository() {
    }


    /**
     * Holder idiom: the JVM builds INSTANCE on first access to this class, giving one shared
     * repository without explicit locking.
     */
    public static final class InstanceHolder {

        private static final MediaRepository INSTANCE;

        static {
            INSTANCE = new MediaRepository();
        }

        private InstanceHolder() {}

        public static MediaRepository getInstance() {
            return MediaRepository.InstanceHolder.INSTANCE;
        }
    }

    /**
     * Runs one media store query, newest first, and rebuilds the cached list, album map and
     * all-items header for the type. When a cache argument is null a new collection is made and
     * stored in the matching field; otherwise the passed one is cleared and refilled, so anyone
     * holding it sees the new content. A query that yields no cursor returns an empty list that is
     * not stored.
     */
    private synchronized ArrayList<MediaItem> queryMedia(int type,
                                            ArrayList<MediaItem> previousItems,
                                            HashMap<String, MediaItem> previousAlbums, MediaItem allItemsPreviousAlbum) {
        Cursor cursor;
        // Images project only path and id; videos also project DURATION, read below in
        // milliseconds and cast to int.
        if (type == 0) {
            String[] imageProjection = { MediaColumns.DATA, MediaColumns._ID };
            cursor = CysavikApp
                    .getInstance()
                    .getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        } else {
            String[] videoProjection = { MediaColumns.DATA, MediaColumns._ID, MediaStore.Video.Media.DURATION };
            cursor = CysavikApp
                    .getInstance()
                    .getApplicationContext()
                    .getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        }

        // Returning here leaves every cache and header untouched.
        if (cursor == null) return new ArrayList<>();


        ArrayList<MediaItem> currentItems;
        if (previousItems == null) {
            currentItems = new ArrayList<>();
            if (type == 0) {
                this.images = currentItems;
            } else {
                this.videos = currentItems;
            }
        } else {
            currentItems = previousItems;
            currentItems.clear();
        }

        HashMap<String, MediaItem> currentAlbums;
        if (previousAlbums == null) {
            currentAlbums = new HashMap<>();
            if (type == 0) {
                this.imagesByAlbum = currentAlbums;
            } else {
                this.videosByAlbum = currentAlbums;
            }
        } else {
            currentAlbums = previousAlbums;
            currentAlbums.clear();
        }

        // индексы колонок получаем один раз до цикла
        int mediaColumnIndex       = cursor.getColumnIndex(MediaColumns.DATA);
        // For images this index is -1 because DURATION is not projected; it is only read on the
        // video branch.
        int videoIndex             = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        int imageColumnIndex       = cursor.getColumnIndex(MediaColumns.DATA);





        // The header for this type is cleared first, so a reload with no album-eligible path
        // leaves it null.
        MediaItem allItemsAlbum = null;
        if (type == 0) {
            this.allImagesItem = null;
        } else {
            allVideosItem = null;
        }
        try {
        while (cursor.moveToNext()) {

            Uri uri;
            int duration;
            boolean video;


            if (type == 0) {
                uri = Uri.parse(cursor.getString(imageColumnIndex));
                duration = 0;
                video = false;
            } else {
                uri = Uri.parse(cursor.getString(mediaColumnIndex));
                duration = (int) cursor.getLong(videoIndex);
                video = true;
            }

            // The album name starts empty and is set below only when the path has a folder part.
            MediaItem item = new MediaItem(uri, duration, "", video);
            currentItems.add(item);


            // Определение альбома, через путь папки с файлом
            String[] pathParts = uri.toString().split("/");

            // Example: /storage/emulated/0/DCIM/a.jpg splits into six parts with a leading empty
            // one, so the album is DCIM; a bare a.jpg gives one part and joins no album.
            if (pathParts.length > 2) {
                String albumName = pathParts[pathParts.length - 2];
                item.albumName = albumName;

                // альбом не зарегистрирован. добавляет
                MediaItem album;
                // The first file of each folder becomes its header, cloned so setting the header
                // flag leaves the list entry alone; later files only raise the count. Since rows
                // come newest first, the header shows the newest file.
                if ((album = currentAlbums.get(albumName)) == null) {
                    try {
                        album = (MediaItem) item.clone();
                        album.albumHeader = true;
                        album.count = 1;
                        currentAlbums.put(albumName, album);
                    } catch (CloneNotSupportedException e) {
                        CysavikApp.reportNonFatal(e);
                    }
                } else {
                    album.count++;
                }

                // The all-items header is also a copy of the first album-eligible row, and it
                // counts only rows with a folder part, not every row.
                if (allItemsAlbum == null) {
                    try {
                        allItemsAlbum = (MediaItem) item.clone();
                        allItemsAlbum.count = 1;
                        allItemsAlbum.albumHeader = true;
                        allItemsAlbum.albumName = "_all_item_name";
                        if (type == 0) {
                            this.allImagesItem = allItemsAlbum;
                        } else {
                            allVideosItem = allItemsAlbum;
                        }
                    } catch (CloneNotSupportedException e) {
                        CysavikApp.reportNonFatal(e);
                    }
                } else {
                    allItemsAlbum.count++;
                }
            }
        }

        } finally {
            // Closes the cursor even when reading a row throws.
            cursor.close();
        }

        return currentItems;
    }


    /**
     * Returns queryMedia's list: the cached images list, or a fresh unstored empty list when the
     * query gave no cursor.
     */
    private ArrayList<MediaItem> loadImages() {
        return queryMedia(0, this.images, this.imagesByAlbum, this.allImagesItem);
    }

    private void loadVideos() {
        queryMedia(1, this.videos, this.videosByAlbum, this.allVideosItem);
    }

    /**
     * Queries again on the calling thread on every call, then returns the cached field that
     * queryMedia refilled.
     */
    public ArrayList<MediaItem> getVideos() {
        loadVideos();
        return videos;
    }

    /**
     * Loads the cache for the type only if it was never loaded, then yields the whole list for
     * _all_item_name or a new list of items whose albumName matches exactly.
     */
    private synchronized SingleSource<ArrayList<MediaItem>> getAlbum(int type, String albumName) throws Exception {
        ArrayList<MediaItem> currentImages;
        if (type == 0) {
            currentImages = this.images;
            if (currentImages == null) currentImages = loadImages();
        } else {
            currentImages = this.videos;
            if (currentImages == null) {
                loadVideos();
                currentImages = this.videos;
            }
        }

        if (!albumName.equals("_all_item_name")) {
            ArrayList<MediaItem> list = new ArrayList<>();
            for (MediaItem item : currentImages) {
                if (item.albumName.equals(albumName)) {
                    list.add(item);
                }
            }

            currentImages = list;
        }

        return Single.just(currentImages);
    }

    /**
     * Defers the lookup so it runs on a new thread at subscription time, delivers the list on the
     * main thread and prints any error; the returned Disposable lets the caller stop delivery.
     */
    public Disposable subscribeAlbum(int type, String albumName,
                                     Consumer<ArrayList<MediaItem>> consumer) {
        return Single
                .<ArrayList<MediaItem>>defer(() -> getAlbum(type, albumName))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, Throwable::printStackTrace);
    }

    public void subscribeImages(Consumer<ArrayList<MediaItem>> consumer) {
        emitAlbums(0, consumer);
    }

    public void subscribeVideos(Consumer<ArrayList<MediaItem>> consumer) {
        emitAlbums(1, consumer);
    }


    /**
     * Emits one album list and completes; a new thread builds it and the consumer runs on the main
     * thread, with BUFFER holding the list if downstream is not ready.
     */
    private void emitAlbums(int type, Consumer<ArrayList<MediaItem>> consumer) {
        Flowable.<ArrayList<MediaItem>>create(emitter -> buildAlbums(type, emitter), BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, Throwable::printStackTrace);
    }

    /**
     * Output order is the all-items header first when present, then album headers sorted by folder
     * name in String natural order, so Camera comes before camera. An empty list is emitted when
     * no album map exists after loading.
     */
    private synchronized void buildAlbums(int type, FlowableEmitter<ArrayList<MediaItem>> flowableEmitter) {
        HashMap<String, MediaItem> albums;
        MediaItem allItemsAlbum;
        if (type == 0) {
            albums = this.imagesByAlbum;
            if (imagesByAlbum == null) {
                loadImages();
                albums = this.imagesByAlbum;
            }

            allItemsAlbum = allImagesItem;
        } else {
            albums = this.videosByAlbum;
            if (albums == null) {
                loadVideos();
                albums = this.videosByAlbum;
            }

            allItemsAlbum = allVideosItem;
        }

        ArrayList<MediaItem> items;
        if (albums == null) {
            items = new ArrayList<>();
        } else {
            ArrayList<String> keyList = new ArrayList<>(albums.keySet());
            Collections.sort(keyList);
            items = new ArrayList<>();
            if (allItemsAlbum != null) {
                items.add(allItemsAlbum);
            }
            for (String key : keyList) {
                MediaItem value = albums.get(key);
                items.add(value);
            }

            new StringBuilder().append("getAlbums, count=").append(items.size());
        }

        flowableEmitter.onNext(items);
        flowableEmitter.onComplete();
    }


    /**
     * Drops every cache so the next request queries the media store again; lists already handed
     * out keep their old contents because fresh collections get created.
     */
    public void reset() {
        this.images = null;
        this.videos = null;
        this.imagesByAlbum = null;
        this.videosByAlbum = null;
        allVideosItem = null;
        allImagesItem = null;
    }
}
