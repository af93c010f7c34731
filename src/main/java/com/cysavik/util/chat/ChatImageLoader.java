/*
 * Loads chat images through the Universal Image Loader singleton, skips a request whose id is
 * already in flight, and reports each outcome in three ways: to registered ImageLoadObserver
 * instances, to EventBus as an OnImageLoadResult carrying the request, and, on success, to the
 * cache database and optionally to a file. loadImage records the id in loadingIds before it starts
 * the load. Each end callback (cancelled, complete, failed) removes the id, so the same id can be
 * requested again. The request supplies the ChatImage, the URI to fetch and the target file path,
 * and it is released on cancel or failure.
 */
package com.cysavik.util.chat;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ChatImageLoader {
    /**
     * Ids of requests that have started but not finished. They are compared with Long.equals, so
     * two different request objects with equal ids count as duplicates.
     */
    HashSet<Long> loadingIds = new HashSet<Long>();
    /**
     * Observers are notified when a load ends. A listener added twice is called twice, and
     * removeObserver drops only one occurrence.
     */
    List<ChatImageLoader.ImageLoadObserver> observers = new ArrayList<>();

    public final void addObserver(ChatImageLoader.ImageLoadObserver pListener) {
        observers.add(pListener);
    }

    public final void removeObserver(ChatImageLoader.ImageLoadObserver pListener) {
        observers.remove(pListener);
    }

    /**
     * Synchronized so the contains check and the add act as one step across threads. Example: two
     * calls arrive with id 42. The first adds 42 and starts the load; the second sees 42 and
     * returns with no callbacks at all.
     */
    public final synchronized void loadImage(final ChatImageLoader.ChatImageRequest request) {
        new StringBuilder("contains ").append(loadingIds.contains(request.getId())).append(" id ").append(request.getId()).append(" hash ")
                .append(hashCode()).append(" thread ").append(Thread.currentThread().getName());
        if (loadingIds.contains(request.getId())) {
            return;
        }
        loadingIds.add(request.getId());
        final ChatImage chatImage = request.getChatImage();
        new StringBuilder("chatImage ").append(chatImage.getUrl());
        // The same URI string comes back as pImageUri on completion, where it is also the
        // disk-cache lookup key.
        String imageUri = request.getImageUri(chatImage);
        ImageLoader.getInstance().loadImage(imageUri,
          new ImageLoadingListener() {
              @Override  public final void onLoadingStarted(String s, View view) {
                  for (Object observer : observers) {
                  }
                  EventBus.getDefault().post(new Event.OnImageLoadResult(Event.OnImageLoadResult.Variant.OnLoadingStarted, request));
              }

              @Override  public final void onLoadingCancelled(String s, View view) {
                  // Removing the id first lets a new request for this image start. release() runs
                  // before observers hear that loading ended.
                  loadingIds.remove(request.getId());
                  request.release();
                  for (ImageLoadObserver observer : observers) {
                      observer.onLoadingEnded(request);
                  }
                  EventBus.getDefault().post(new Event.OnImageLoadResult(Event.OnImageLoadResult.Variant.OnLoadingCancelled, request));
              }

              @Override  public final void onLoadingComplete(String pImageUri, View view, Bitmap bitmap) {
                  loadingIds.remove(request.getId());
                  // The disk-cache file for this URI is looked up and its path is stored on the
                  // ChatImage. insertOrReplace then writes the row, so a repeated load overwrites
                  // the earlier one.
                  if (request.shouldSaveToDb()) {
                      File FILE = ImageLoader.getInstance().getDiskCache().get(pImageUri);
                      new StringBuilder("onLoadingComplete FILE exist ").append(FILE.exists());
                      chatImage.setLocal_path(FILE.getPath());
                      CacheDatabase2.getCallbacks().getChatImageDao().insertOrReplace(chatImage);
                  }

                  for (ImageLoadObserver observer : observers) {
                      observer.onLoadingSucceeded(request);
                  }

                  // Gated by a stored boolean that defaults to true. The bitmap is written on the
                  // app's common pool rather than inside this callback, to a path the request
                  // derives from the URI.
                  if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("iddqdiddqdiddqd", true)) {
                      String filePath = request.getFilePath(pImageUri);
                      CysavikApp.getInstance().executeOnCommonPool(() -> saveBitmap(filePath, bitmap));
                  }


                  // In every branch the event is posted after observers are notified, so
                  // subscribers on success see the database row already written.
                  EventBus.getDefault().post(new Event.OnImageLoadResult(Event.OnImageLoadResult.Variant.OnLoadingComplete, request));
              }

              @Override  public final void onLoadingFailed(String s, View view, FailReason failReason) {
                  new StringBuilder("onLoadingFailed failReason ").append(failReason);
                  // Same cleanup order as cancellation: free the id, release the request, notify
                  // observers, then post the event.
                  loadingIds.remove(request.getId());
                  request.release();
                  for (ImageLoadObserver observer : observers) {
                      observer.onLoadingEnded(request);
                  }
                  EventBus.getDefault().post(new Event.OnImageLoadResult(Event.OnImageLoadResult.Variant.OnLoadingFailed, request));
              }
          });
    }

    /**
     * Any exception from the write is reported as non-fatal and swallowed, so a failed save does
     * not propagate into the pool thread.
     */
    private static void saveBitmap(String pFilePath, Bitmap pBitmap) {
        try {
            AppUtils.saveBitmapToCache(pFilePath, pBitmap);
        } catch (Exception pE) {
            CysavikApp.reportNonFatal(pE);
        }
    }

    public interface ChatImageRequest {
        boolean shouldSaveToDb();
        void release();
        @Nullable
        Message getMessage();
        @Nullable
        ARMediaAttach getMediaAttach();
        ChatImage getChatImage();

        String getImageUri(ChatImage chatImage);
        String getFilePath(String imageUri);

        /**
         * Key used for duplicate suppression in loadingIds.
         */
        Long getId();
    }

    public interface ImageLoadObserver {
        /**
         * onLoadingSucceeded is called only on completion. onLoadingEnded is called only on
         * cancellation or failure.
         */
        void onLoadingSucceeded(ChatImageRequest pImpl);
        void onLoadingEnded(ChatImageRequest pImpl);
    }
}
